/*
 * Proxy for the credentials service binder, set up with its interface descriptor through
 * InterfaceProxy.
 */
package app.credentials;

import android.os.IBinder;

/**
 * Client side of the remote credentials service interface.
 */
public final class CredentialsService extends InterfaceProxy {
    CredentialsService(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
    }
}
