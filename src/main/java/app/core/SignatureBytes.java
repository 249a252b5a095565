/*
 * Abstract holder pairing fixed leading bytes with full bytes supplied by subclasses.
 */
package app.core;

/**
 * Base of the signature holders: keeps the leading bytes it is built with, while subclasses
 * supply the full bytes.
 */
abstract class SignatureBytes {
  final byte[] prefix;


  SignatureBytes(final byte[] prefix) {
    this.prefix = prefix;
  }


  abstract byte[] getBytes();
}
