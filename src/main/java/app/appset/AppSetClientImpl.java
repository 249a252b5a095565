/*
 * Client that GmsClient connects to the remote AppSet service. GmsClient binds using the start
 * action and descriptor given here, then calls createServiceInterface to wrap the returned binder
 * in an AppSetServiceProxy.
 */
package app.appset;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.appset.zze;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Connection to the remote AppSet service; its service interface is an AppSetServiceProxy.
 */
final class AppSetClientImpl extends GmsClient {
    AppSetClientImpl(Context context, Looper looper, ClientSettings settings, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        // The 300 and the callbacks go unchanged to the GmsClient constructor.
        super(context, looper, 300, settings, callbacks, failedListener);
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        // No binder gives no service interface.
        if (binder == null) {
            return null;
        }
        // queryLocalInterface returns an object only when the service lives in this process; any
        // other result is wrapped in a new proxy.
        IInterface local = binder.queryLocalInterface("com.google.android.gms.appset.internal.IAppSetService");
        return local instanceof AppSetServiceProxy ? local : new AppSetServiceProxy(binder);
    }

    @Override
    public final int getMinApkVersion() {
        // GmsClient compares this value with the installed service APK's version before
        // connecting.
        return 212800000;
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must match the descriptor queried in createServiceInterface.
        return "com.google.android.gms.appset.internal.IAppSetService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.appset.service.START";
    }

    @Override
    public final Feature[] getApiFeatures() {
        return zze.zzb;
    }
}
