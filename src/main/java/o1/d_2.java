/*
 * Binder interface whose only call, t1, delivers a Status. The nested abstract stub registers the
 * IStatusCallback descriptor and turns incoming transactions into t1 calls.
 */
package o1;

import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.base.zac;

import remote.binder.StubBase;

public interface d_2 extends IInterface {
    void t1(Status status);

    abstract class a_2 extends StubBase implements d_2 {
        public a_2() {
            super("com.google.android.gms.common.api.internal.IStatusCallback");
        }

        // Transaction code 1 carries a Status for the callback
        @Override
        protected final boolean onTransactExtra(int i, Parcel parcel, Parcel parcel2, int i2) {
            // Returning false marks any other transaction code as not handled by this stub.
            if (i != 1) {
                return false;
            }
            // The Status is rebuilt from the parcel through Status.CREATOR before being passed to
            // t1.
            Status status = (Status) zac.zaa(parcel, Status.CREATOR);
            t1(status);
            return true;
        }
    }
}
