package remote.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of a Stub implementation (Interface+Stub).
 */
public abstract class StubBase extends Binder implements IInterface {

    /**
     * Creates a new {@link StubBase} instance and attaches it as the local
     * implementation of the given interface.
     *
     * @param descriptor a unique string identifying the interface
     */
    protected StubBase(String descriptor) {
        // Registers this object under the descriptor. A same-process lookup by that descriptor
        // then yields this instance directly, and this is the descriptor enforced in onTransact.
        attachInterface(this, descriptor);
    }

    /**
     * Retrieves the associated remote object.
     * Since we use a stub implementation, we can return this {@link Binder}
     * instance.
     *
     * @return a pointer to this instance
     */
    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Codes above {@link Binder#LAST_CALL_TRANSACTION} are offered to
     * {@link Binder#onTransact} first; other codes get the interface token
     * enforced. Everything not handled so far is passed to
     * {@link #onTransactExtra}.
     *
     * @param code  the code related to the transaction, which is the intent of a call
     * @param data  the parcel instance which contains all request data
     * @param reply the result parcel instance whose data can be filled
     * @param flags the flags which gives context to the code
     * @return true if the transaction is processed, false otherwise
     * @throws RemoteException if the transaction fails
     * @see #onTransactExtra
     * @see Binder#onTransact
     */
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // System codes above the last call code carry no interface token, so the base class gets
        // them before any token check.
        if (code > Binder.LAST_CALL_TRANSACTION) {
            // Delegates to super implementation
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // Every code up to the last call code must start with the token written by the proxy.
            // A mismatch throws before the subclass reads any data.
            data.enforceInterface(getInterfaceDescriptor());
        }
        // Reached for call codes and for system codes the base class did not handle.
        return onTransactExtra(code, data, reply, flags);
    }

    /**
     * Controls the processing of the given parcel request against the given
     * code intent.
     * Override this method in order to handle the interface's codes.
     *
     * @param code  the code related to the transaction, which is the intent of a call
     * @param data  the parcel instance which contains all request data
     * @param reply the result parcel instance whose data can be filled
     * @param flags the flags which gives context to the code
     * @return true if the transaction is processed, false otherwise
     */
    protected boolean onTransactExtra(int code, Parcel data, Parcel reply, int flags) {
        // By default every code is declined, so a subclass that overrides nothing reports every
        // transaction as unprocessed.
        return false;
    }

}
