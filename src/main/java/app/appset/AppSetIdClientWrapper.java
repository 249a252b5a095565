/*
 * Entry point for app set ID lookups. It tries the Play services client first and, for some
 * failures, falls back to the client from TimeoutTracker.createFallback. Both clients are built in
 * the constructor. A continuation on the primary task translates failures by status code.
 */
package app.appset;

import android.content.Context;

import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AppSetIdClientWrapper implements AppSetIdClient {

    private final AppSetIdClient primaryClient;
    private final AppSetIdClient secondaryClient;

    public AppSetIdClientWrapper(Context context) {

        this.primaryClient = new app.appset.AppSetIdClient(context, GoogleApiAvailabilityLight.getInstance());
        this.secondaryClient = TimeoutTracker.createFallback(context);

    }

    @Override
    public final Task getAppSetIdInfo() {
        return this.primaryClient.getAppSetIdInfo()
                .continueWithTask(task -> {
                    // Successful and cancelled tasks pass through unchanged.
                    if (task.isSuccessful() || task.isCanceled()) {
                        return task;
                    }
                    if (task.getException() instanceof ApiException apiException) {
                        // Codes 43000 and 15 become plain exceptions with retry messages. Codes
                        // 43001 to 43003 and 17 are retried on the secondary client; 17 is what
                        // the primary returns when Play services is unavailable. Any other code
                        // keeps the original failed task.
                        return switch (apiException.getStatusCode()) {
                            case 43000 -> Tasks.forException(
                                    new Exception("Failed to get app set ID due to an internal error. Please try again later."));
                            case 43001, 43002, 43003, 17 -> {
                                yield this.secondaryClient.getAppSetIdInfo();
                            }
                            case 15 -> Tasks.forException(
                                    new Exception("The operation to get app set ID timed out. Please try again later."));
                            default -> task;
                        };
                    }
                    // Failures that are not ApiExceptions are returned as they are.
                    return task;
                });
    }
}
