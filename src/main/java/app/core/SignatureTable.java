/*
 * Collects two signature entries, in fixed order, into one static array.
 */
package app.core;

abstract class SignatureTable {
  static final SignatureBytes[] SIGNATURES;

  static {
    SIGNATURES = new SignatureBytes[]{
            GoogleSignatures.FIRST, GoogleSignatures.SECOND
    };
  }
}
