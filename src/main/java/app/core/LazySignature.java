/*
 * Signature bytes are produced by a subclass's computeBytes and held only through a weak
 * reference, so they are recomputed after the garbage collector clears them.
 */
package app.core;

import java.lang.ref.WeakReference;

/**
 * Computes the bytes on demand in getBytes() and keeps them only weakly cached.
 */
abstract class LazySignature
        extends SignatureBytes {
  /**
   * Shared empty reference whose get returns null, which forces the first getBytes to compute.
   */
  private static final WeakReference EMPTY_REF = new WeakReference((Object) null);
  private WeakReference cachedBytes;


  LazySignature(final byte[] bytes) {
    super(bytes);
    this.cachedBytes = LazySignature.EMPTY_REF;
  }


  @Override
  final byte[] getBytes() {
    synchronized (this) {
      byte[] bytes = (byte[]) this.cachedBytes.get();
      if (bytes == null) {
        bytes = this.computeBytes();
        this.cachedBytes = new WeakReference(bytes);
      }
      return bytes;
    }
  }


  protected abstract byte[] computeBytes();
}
