package telemetry.client;

import K1.h_2;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;

import p1.k_2;
import p1.l_2;

public final class TelemetryClient extends n1.e_2 implements k_2 {
    public static final int API_VERSION = 0;
    /**
     * The key, builder and API are built once in the static initializer and shared by all
     * TelemetryClient instances.
     */
    private static final n1.a_2.g_2 CLIENT_KEY;
    private static final n1.a_2.a_3 BUILDER;
    private static final n1.a_2 API;

    static {
        n1.a_2.g_2 clientKey = new n1.a_2.g_2();
        CLIENT_KEY = clientKey;
        ClientTelemetryBuilder clientTelemetryBuilder = new ClientTelemetryBuilder();
        BUILDER = clientTelemetryBuilder;
        // The same key instance is passed to the API so that clients built for it can be found by
        // that key.
        API = new n1.a_2("ClientTelemetry.API", clientTelemetryBuilder, clientKey);
    }

    public TelemetryClient(Context contextWrapper, l_2 settings) {
        super(contextWrapper, API, settings, n1.e_2.a_2.c);
    }

    @Override
    public final h_2 c(TelemetryData data) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(B1.d_2.a);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryDataCallback(data));
        return g(builder.build());
    }
}
