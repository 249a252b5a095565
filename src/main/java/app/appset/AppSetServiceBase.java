/*
 * Client-side base for calling the app set service over a wrapped IBinder. It builds request
 * parcels stamped with the service interface descriptor, sends them, and recycles both request and
 * reply.
 */
package app.appset;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class AppSetServiceBase implements IInterface {
    private final IBinder binder ;
    private final String descriptor;

    protected AppSetServiceBase(IBinder iBinder, String s) {
        binder = iBinder;

        descriptor = "com.google.android.gms.appset.internal.IAppSetService";
    }

    protected final void transactAndRecycle(int n, Parcel parcel) {
        try {
            Parcel parcel2 = Parcel.obtain();
            try {
                // flags 0 makes the call synchronous. readException then rethrows any exception
                // the remote side wrote into the reply.
                binder.transact(1, parcel, parcel2, 0);
                parcel2.readException();
            } finally {
                // Both parcels are recycled whether or not the call succeeds, so the caller must
                // not use the request parcel afterwards.
                parcel.recycle();
                parcel2.recycle();
            }

        } catch (Throwable e) {
            // Any failure, including a checked RemoteException, propagates unchanged without being
            // declared.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel obtainRequestParcel() {

        Parcel obtain = Parcel.obtain();

        obtain.writeInterfaceToken(this.descriptor);
        return obtain;

    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
