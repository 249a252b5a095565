/*
 * Typed proxy for the service's app set ID request.
 */
package app.appset;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.appset.zza;
import com.google.android.gms.internal.base.zac;

public final class AppSetServiceProxy extends AppSetServiceBase implements IInterface {
    AppSetServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.appset.internal.IAppSetService");
    }

    /**
     * Writes the request, then the callback binder, after the interface token. The parcel is sent
     * and then recycled inside transactAndRecycle.
     */
    public final void requestAppSetId(zza request, AppSetIdCallback appSetIdCallback) {
        Parcel obtainRequestParcel = obtainRequestParcel();
        zac.zac(obtainRequestParcel, request);
        zac.zad(obtainRequestParcel, appSetIdCallback);
        transactAndRecycle(1, obtainRequestParcel);
    }
}
