package app.appset;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.appset.zza;

public final class AppSetServiceProxy extends AppSetServiceBase implements IInterface {
    AppSetServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.appset.internal.IAppSetService");
    }

    /**
     * The request goes first and the callback binder second; the receiving side reads them in that
     * order. The reply arrives later through the callback.
     */
    public final void requestAppSetId(zza request, AppSetIdCallback appSetIdCallback) {
        Parcel obtainRequestParcel = obtainRequestParcel();
        ParcelHelper.writeParcelable(obtainRequestParcel, request);
        ParcelHelper.writeInterface(obtainRequestParcel, appSetIdCallback);
        transactAndRecycle(1, obtainRequestParcel);
    }
}
