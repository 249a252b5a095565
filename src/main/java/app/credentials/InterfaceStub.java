/*
 * Service-side base for binder calls. The constructor attaches this object under its descriptor so
 * same-process callers get it back through queryLocalInterface. onTransact checks the descriptor
 * on application calls and hands each call to the subclass's dispatchTransaction.
 */
package app.credentials;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class InterfaceStub extends Binder implements IInterface {
    protected InterfaceStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected abstract boolean dispatchTransaction(int opcode, Parcel data, Parcel reply, int flags);

    @Override
    public final boolean onTransact(int opcode, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the user range are system transactions handled by Binder
        if(opcode > 16777215) {
            if(super.onTransact(opcode, data, reply, flags)) {
                return true;
            }
        } else {
            // Throws if the caller's parcel was not written with the matching interface token, as
            // InterfaceProxy.newRequestParcel writes it.
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        return this.dispatchTransaction(opcode, data, reply, flags);
    }
}
