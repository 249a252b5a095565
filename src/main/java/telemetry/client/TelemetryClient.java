/*
 * Sends TelemetryData through Google Play services. The static block creates one client key and
 * one ClientTelemetryBuilder and ties them into an Api named "ClientTelemetry.API". Each instance
 * binds that Api with the given options and default settings. log wraps the data in a
 * TelemetryDataCallback, builds a TaskApiCall from it, and submits it with doBestEffortWrite,
 * returning the resulting Task.
 */
package telemetry.client;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zad;
import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {
    /**
     * Read by TelemetryDataCallback when it runs the remote call.
     */
    public static final int API_VERSION = 0;
    private static final Api.ClientKey CLIENT_KEY;
    private static final Api.AbstractClientBuilder BUILDER;
    private static final Api API;

    static {
        Api.ClientKey clientKey = new Api.ClientKey();
        CLIENT_KEY = clientKey;
        ClientTelemetryBuilder clientTelemetryBuilder = new ClientTelemetryBuilder();
        BUILDER = clientTelemetryBuilder;
        API = new Api("ClientTelemetry.API", clientTelemetryBuilder, clientKey);
    }

    public TelemetryClient(Context contextWrapper, TelemetryLoggingOptions settings) {
        super(contextWrapper, API, settings, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task log(TelemetryData data) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(zad.zaa);
        // Missing features are not resolved automatically; the call goes ahead without that
        // resolution step.
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryDataCallback(data));
        // Submitted as a best-effort write; the returned Task carries the outcome.
        return doBestEffortWrite(builder.build());
    }
}
