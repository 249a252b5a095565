/*
 * Turns incoming callback transactions into onResult calls.
 */
package app.appset;

import android.os.Parcel;

import com.google.android.gms.appset.zzc;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.base.zac;

public abstract class AppSetIdCallbackStub extends AppSetCallbackStub implements AppSetIdCallback {
    public AppSetIdCallbackStub() {
        super("com.google.android.gms.appset.internal.IAppSetIdCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int n, Parcel parcel, Parcel parcel2, int n2) {
        // Only code 1 is handled. Its parcel holds a Status followed by the result, read in that
        // order with their CREATORs. Any other code returns false, which reports the transaction
        // as unhandled.
        if (n == 1) {

            this.onResult(
                    (Status) zac.zaa(parcel, Status.CREATOR),
                    (zzc) zac.zaa(parcel, zzc.CREATOR));
            return true;
        }
        return false;
    }

}
