package com.rollbar.android.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs one HTTP request and reports to the callback d. b_2 counts attempts and starts at 1. The
 * body a is sent only when it is set.
 */
public final class a implements Runnable {
  private e d;
  private HttpURLConnection e;
  private HashMap f;
  private String g;
  public byte[] a;
  int b_2;
  private URL c;

  public a(URL paramURL, String paramString, e paramCallback) {
    this.c = paramURL;
    this.g = paramString;
    this.d = paramCallback;
    this.f = new HashMap();
    this.b_2 = 1;
  }

  // Adds a request header.
  public final void a(String paramString1, String paramString2) {
    this.f.put(paramString1, paramString2);
  }

  public final void run() {
    try {
      this.e = ((HttpURLConnection) this.c.openConnection());
    } catch (IOException localIOException1) {
      // An open failure has no status code, so it takes the retry path.
      a(new d(localIOException1.toString()));
      return;
    }
    try {
      this.e.setRequestMethod(this.g);
      // Both timeouts are 5 seconds, so a stalled connect or read ends in an IOException, which is
      // retried.
      this.e.setConnectTimeout(5000);
      this.e.setReadTimeout(5000);
      Iterator localIterator = this.f.entrySet().iterator();
      while (localIterator.hasNext()) {
        Map.Entry localEntry = (Map.Entry) localIterator.next();
        this.e.setRequestProperty((String) localEntry.getKey(), (String) localEntry.getValue());
      }
      // Only a non-null body turns on output; without one nothing is written.
      if (this.a != null) {
        this.e.setDoOutput(true);
        BufferedOutputStream localBufferedOutputStream = new BufferedOutputStream(this.e.getOutputStream());
        localBufferedOutputStream.write(this.a);
        localBufferedOutputStream.close();
      }
      int i = this.e.getResponseCode();
      // Non-200 replies are read from the error stream. The body is read before success is
      // decided, so failures carry it.
      BufferedInputStream localBufferedInputStream = new BufferedInputStream(i == 200 ? this.e.getInputStream() : this.e.getErrorStream());
      String str = a(localBufferedInputStream);
      d localResult = new d(i, str);
      if (i == 200) {
        this.d.a();
        return;
      }
      a(localResult);
      return;
    } catch (IOException localIOException2) {
      a(new d(localIOException2.toString()));
      return;
    } finally {
      // An openConnection failure returns before this try, so e is always set here.
      this.e.disconnect();
    }
  }

  // Reschedules the request after a growing delay while it failed without a server answer,
  // otherwise reports the result as a failure.
  private void a(d paramResult) {
    // Only results without a status are retried, and any HTTP status is reported at once. b_2 goes
    // 2, 3, 4, 5, which gives delays of 2, 3, 4 and 5 seconds: five attempts at most.
    if ((this.b_2 < 5) && (!paramResult.a())) {
      this.b_2 += 1;
      b localScheduler = b.a();
      a localRequest = this;
      localScheduler.a.schedule(new c(localScheduler, localRequest), this.b_2, TimeUnit.SECONDS);
      return;
    }
    this.d.a(paramResult);
  }

  /**
   * Reads to end of stream in 1024-byte chunks and returns "" for an empty stream.
   */
  private static String a(InputStream paramInputStream)
          throws IOException {
    byte[] arrayOfByte = new byte[1024];
    String str = "";
    while (true) {
      int i = paramInputStream.read(arrayOfByte);
      if (i == -1) {
        break;
      }
      str = str + new String(arrayOfByte, 0, i);
    }
    return str;
  }
}
