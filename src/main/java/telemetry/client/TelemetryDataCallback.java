package telemetry.client;

import K1.i_2;

import com.google.android.gms.common.internal.TelemetryData;

import o1.j_2;

/**
 * Task body that sends one TelemetryData to the connected service, then completes the task with a
 * null result.
 */
public final class TelemetryDataCallback implements j_2 {
    public final TelemetryData telemetryData;

    public TelemetryDataCallback(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void a(Object clientObject, Object sourceObject) {
        com.google.android.gms.common.internal.b_2 service = (r1.e_2) clientObject;
        i_2 completer = (i_2) sourceObject;
        // This local is read but never used.
        int apiVersion = TelemetryClient.API_VERSION;
        ((r1.a_2) service.getService()).d3(telemetryData);
        // Completes the task only after d3 returns; an exception from d3 leaves the task to the
        // caller's failure handling.
        completer.c(null);
    }
}
