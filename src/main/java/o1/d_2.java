package o1;

import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public interface d_2 extends IInterface {
    void t1(Status status);

    abstract class a_2 extends B1.b_2 implements d_2 {
        public a_2() {
            super("com.google.android.gms.common.api.internal.IStatusCallback");
        }

        // Transaction code 1 carries a Status for the callback
        @Override
        protected final boolean d3(int i, Parcel parcel, Parcel parcel2, int i2) {
            if (i != 1) {
                return false;
            }
            Status status = (Status) B1.c_2.a(parcel, Status.CREATOR);
            // Called after reading the Status and before the callback runs.
            B1.c_2.b(parcel);
            t1(status);
            return true;
        }
    }
}
