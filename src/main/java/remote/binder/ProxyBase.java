package remote.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of a Proxy implementation (Interface+Proxy), holding the remote
 * {@link android.os.IBinder} and the interface descriptor used for its
 * transactions.
 */
public abstract class ProxyBase implements IInterface {

    private final IBinder binder;

    private final String descriptor;

    /**
     * Creates a new {@link ProxyBase} instance.
     *
     * @param binder     the cookie (representing a remote object) to transact with
     * @param descriptor a unique string identifying the interface
     */
    protected ProxyBase(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    /**
     * Creates a new request {@link android.os.Parcel} to be filled.
     *
     * @return an obtained {@link Parcel} where the caller must write their
     * request parameters inline with the enforced interface token
     * defined by the {@link #descriptor}.
     * @see #transactRemote(int, Parcel)
     */
    protected final Parcel newRequestParcel() {
        // The interface token must be written first, because the receiving stub enforces it before
        // reading any argument. Callers append their parameters after it.
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);
        return request;
    }

    /**
     * Retrieves the associated remote object.
     *
     * @return a remote over {@link android.os.Binder} transport paired with
     * this object
     */
    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * Performs a remote transaction with the given request, which is always
     * recycled afterwards. The reply parcel is handed to the caller; it is
     * recycled here only when a runtime exception is raised.
     *
     * @param code    the code related to the transaction, which is the intent
     *                of a call
     * @param request the parcel instance which contains all request data
     * @return the reply parcel
     * @throws RemoteException if the transaction fails
     * @see #newRequestParcel()
     */
    protected final Parcel transactRemote(int code, Parcel request) throws RemoteException {
        // The reply is obtained before the try so the catch can recycle it. On success, ownership
        // passes to the caller, who must recycle it.
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, request, reply, 0);
            // Throws any exception the remote side wrote into the reply, so a call that failed
            // remotely surfaces here as a runtime exception.
            reply.readException();
        } catch (RuntimeException throwable) {
            reply.recycle();
            throw throwable;
        } finally {
            // Runs on every path, so callers must not use or recycle the request after passing it
            // in.
            request.recycle();
        }
        return reply;
    }

}
