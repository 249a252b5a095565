package telemetry.client;

import android.content.Context;
import android.os.Looper;

import o1.i_2;

import p1.l_2;

/**
 * Factory that the API registration uses to build the connection client; options must be l_2 or
 * the cast throws.
 */
final class ClientTelemetryBuilder extends n1.a_2.a_3 {
    @Override
    public final n1.a_2.f_2 b(Context context, Looper looper, p1.b_2 clientSettings, Object options, o1.c_2 connectedListener, i_2 failedListener) {
        l_2 telemetryOptions = (l_2) options;
        return new r1.e_2(context, looper, clientSettings, telemetryOptions, connectedListener, failedListener);
    }
}
