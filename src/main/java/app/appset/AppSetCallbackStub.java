/*
 * Binder base that receives app set ID callbacks from the remote service. It registers itself
 * under the callback interface descriptor and hands each incoming transaction to a subclass
 * through dispatchTransaction.
 */
package app.appset;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AppSetCallbackStub extends Binder implements IInterface {
    protected AppSetCallbackStub(String s) {
        attachInterface(this, "com.google.android.gms.appset.internal.IAppSetIdCallback");
    }

    @Override
    public final IBinder asBinder() {
        return (IBinder) this;
    }

    @Override
    public final boolean onTransact(int n, Parcel parcel, Parcel parcel2, int n2) throws RemoteException {
        // Codes above 16777215 are offered to Binder's own handling first. Lower codes must carry
        // the matching interface token, or enforceInterface throws before any dispatch.
        if (n > 16777215) {
            if (super.onTransact(n, parcel, parcel2, n2)) {
                return true;
            }
        } else {
            parcel.enforceInterface(this.getInterfaceDescriptor());
        }
        return this.dispatchTransaction(n, parcel, parcel2, n2);
    }

    protected abstract boolean dispatchTransaction(int n, Parcel parcel, Parcel n2, int n4);

}
