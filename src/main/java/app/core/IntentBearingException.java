/*
 * Exception carrying a message and an Intent; getIntent returns a new copy on each call.
 */
package app.core;

import android.content.Intent;

public abstract class IntentBearingException extends Exception {
  private final Intent intent;


  public IntentBearingException(final String s, final Intent intent) {
    super(s);
    this.intent = intent;
  }


  public Intent getIntent() {
    return new Intent(this.intent);
  }
}
