/*
 * Creates the connection-level client for the app set API registration. Each buildClient call
 * returns a new AppSetClientImpl bound to the given context, looper, settings and connection
 * callbacks.
 */
package app.appset;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

final class AppSetClientFactory extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(final Context context, final Looper looper, final ClientSettings settings, final Object o, final ConnectionCallbacks callbacks, final OnConnectionFailedListener failedListener) {

        // The options object must be a NoOptions instance, or the cast throws ClassCastException.
        final Api.ApiOptions.NoOptions options = (Api.ApiOptions.NoOptions) o;

        return new AppSetClientImpl(context, looper, settings, callbacks, failedListener);

    }
}
