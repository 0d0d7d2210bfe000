package com.rollbar.android.http;

/**
 * Callback for a. Once retries are over, exactly one method runs for each request.
 */
public abstract interface e
{
  // Called with the final result of a failed request.
  public abstract void a(d paramResult);
  
  // Called when the request got a 200 response.
  public abstract void a();
}
