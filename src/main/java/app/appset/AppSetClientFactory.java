package app.appset;

import android.content.Context;
import android.os.Looper;

import api.Api;
import calls.ConnectionCallbacks;
import calls.ConnectionFailedListener;
import settings.ClientSettings;

final class AppSetClientFactory extends Api.ClientBuilder {
    @Override
    public final Api.Client buildClient(final Context context, final Looper looper, final ClientSettings settings, final Object o, final ConnectionCallbacks callbacks, final ConnectionFailedListener failedListener) {

        // The cast only checks that the caller passed NoOptions; no option values are used.
        final Api.ApiOptions.NoOptions options = (Api.ApiOptions.NoOptions) o;

        return new AppSetClientImpl(context, looper, settings, callbacks, failedListener);

    }
}
