/*
 * Checked exception carrying only an integer code in a public final field.
 */
package app.core;

public final class ErrorCodeException
        extends Exception {
  /**
   * The error code.
   */
  public final int code;


  public ErrorCodeException(final int code) {
    this.code = code;
  }
}
