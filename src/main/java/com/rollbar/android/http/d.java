package com.rollbar.android.http;

/**
 * A request result holds either an error message with status 0, or a status code with the response
 * body.
 */
public final class d {
  private String a;
  private int b;
  private String c;

  public d(String paramString) {
    this.a = paramString;
    this.b = 0;
    this.c = null;
  }

  public d(int paramInt, String paramString) {
    this.a = null;
    this.b = paramInt;
    this.c = paramString;
  }

  // True when the server answered with a status code.
  public final boolean a() {
    return this.b > 0;
  }

  /**
   * Uses the response body when there is one, otherwise the error message.
   */
  public final String toString() {
    return this.c != null ? this.c : this.a;
  }
}
