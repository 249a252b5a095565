/*
 * Runs when a telemetry task executes. It receives the connected client and the task's completion
 * source, sends the held data through the client's service, and then completes the task with a
 * null result.
 */
package telemetry.client;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.service.zai;
import com.google.android.gms.common.internal.service.zap;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryDataCallback implements RemoteCall {
    /**
     * Captured when log builds the call and sent unchanged when accept runs.
     */
    public final TelemetryData telemetryData;

    public TelemetryDataCallback(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void accept(Object clientObject, Object sourceObject) throws RemoteException {
        // The client must be a zap instance and the source a TaskCompletionSource, or the casts
        // throw ClassCastException.
        BaseGmsClient service = (zap) clientObject;
        TaskCompletionSource completer = (TaskCompletionSource) sourceObject;
        int apiVersion = TelemetryClient.API_VERSION;
        ((zai) service.getService()).zae(telemetryData);
        // Completes the task only after zae returns; an exception from zae leaves the task to the
        // caller's failure handling.
        completer.setResult(null);
    }
}
