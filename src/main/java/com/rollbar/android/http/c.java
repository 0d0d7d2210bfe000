package com.rollbar.android.http;

/**
 * When the retry delay fires, hands request a to b_2.c to run again.
 */
final class c implements Runnable {
  final a a;
  final b b_2;

  c(b paramScheduler, a paramRequest) {
    this.b_2 = paramScheduler;
    this.a = paramRequest;
  }

  public final void run() {
    this.b_2.c.execute(this.a);
  }
}
