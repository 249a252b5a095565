/*
 * Intent-bearing exception that also records an integer error code, read back through
 * getErrorCode, alongside the message and Intent.
 */
package app.core;

import android.content.Intent;

public class ResolutionException
        extends IntentBearingException {
  private final int errorCode;


  public ResolutionException(final int errorCode, final String s, final Intent intent) {
    super(s, intent);
    this.errorCode = errorCode;
  }


  public int getErrorCode() {
    return this.errorCode;
  }
}
