/*
 * Connects to the remote credentials service through the GmsClient base class and supplies the
 * options it sends with each service request. The constructor fixes those options once, adding a
 * freshly generated random token, and getGetServiceRequestExtraArgs hands them over as a Bundle.
 * When the base class obtains a binder, createServiceInterface turns it into a CredentialsService,
 * reusing a same-process object when one is attached.
 */
package app.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

import auth.CredentialsOptions;
import auth.CredentialsOptionsBuilder;

public final class CredentialsClient extends GmsClient {

    /**
     * Built once in the constructor and never replaced, so every service request from this client
     * carries the same token.
     */
    private final CredentialsOptions requestHelper;

    public CredentialsClient(Context context, Looper looper, ClientSettings connectionInfo, CredentialsOptions requestHelper, GoogleApiClient.ConnectionCallbacks connectedListener, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 68, connectionInfo, connectedListener, connectionFailedListener);
        // A null options argument falls back to CredentialsOptions.DEFAULT before the token is
        // added.
        CredentialsOptionsBuilder options = new CredentialsOptionsBuilder(requestHelper == null ? CredentialsOptions.DEFAULT : requestHelper);
        options.setToken(TokenGenerator.generateToken());
        this.requestHelper = new CredentialsOptions(options);
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        CredentialsService service = null;
        if(binder != null) {
            // In the same process this returns the object attached to the binder under this
            // descriptor; otherwise a new proxy wraps the binder. A null binder yields null.
            IInterface iinterface = binder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
            if(iinterface instanceof CredentialsService) {
                service = (CredentialsService)iinterface;
            } else {
                service = new CredentialsService(binder);
            }
        }

        return service;
    }

    @Override
    public final int getMinApkVersion() {
        return 12800000;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return this.requestHelper.toBundle();
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }
}
