/*
 * Builds the connection client for the telemetry API. TelemetryClient registers one instance with
 * its Api, and buildClient passes the context, looper, settings, options and both listeners
 * unchanged into a zap instance.
 */
package telemetry.client;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.common.internal.service.zap;

/**
 * Factory that the API registration uses to build the connection client; options must be TelemetryLoggingOptions or
 * the cast throws.
 */
final class ClientTelemetryBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, ConnectionCallbacks connectedListener, OnConnectionFailedListener failedListener) {
        TelemetryLoggingOptions telemetryOptions = (TelemetryLoggingOptions) options;
        // Both listeners are passed on, so connection success and failure reach the caller's
        // callbacks.
        return new zap(context, looper, clientSettings, telemetryOptions, connectedListener, failedListener);
    }
}
