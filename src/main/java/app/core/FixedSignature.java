package app.core;

import java.util.Arrays;

/**
 * Holds the same byte array it was created with.
 */
final class FixedSignature
        extends SignatureBytes {
  private final byte[] bytes;


  /**
   * Only the first 25 bytes go to the superclass, so the input must be at least 25 long or
   * copyOfRange pads with zeros. The full array is kept as given.
   */
  FixedSignature(final byte[] bytes) {
    super(Arrays.copyOfRange(bytes, 0, 25));
    this.bytes = bytes;
  }


  @Override
  final byte[] getBytes() {
    return this.bytes;
  }
}
