/*
 * Asks Play services for the app set ID. getAppSetIdInfo first checks that Play services is
 * available at a minimum version. If it is, the method submits a TaskApiCall whose run step is an
 * AppSetIdRequester, which talks to the bound service once connected. If it is not, the method
 * returns a task that has already failed.
 */
package app.appset;

import android.content.Context;

import com.google.android.gms.appset.zze;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AppSetIdClient extends GoogleApi implements com.google.android.gms.appset.AppSetIdClient {

    private static final Api.ClientKey CLIENT_KEY = new Api.ClientKey();
    private static final Api.AbstractClientBuilder CLIENT_BUILDER = new AppSetClientFactory();
    /**
     * This API object ties the client key to AppSetClientFactory, so GoogleApi builds
     * AppSetClientImpl connections for this client.
     */
    private static final Api API = new Api("AppSet.API", CLIENT_BUILDER, CLIENT_KEY);
    private final Context context;
    private final GoogleApiAvailabilityLight availability;

    AppSetIdClient(Context context, GoogleApiAvailabilityLight availability) {
        super(context, API, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
        this.context = context;
        this.availability = availability;

    }

    @Override
    public final Task getAppSetIdInfo() {

        // A result of 0 means Play services is present at version 212800000 or later.
        if (this.availability.isGooglePlayServicesAvailable(this.context, 212800000) == 0) {

            // The call declares feature zze.zzb and does not try to resolve it when it is missing.
            // doRead submits the call and returns its Task.
            return doRead(

                    TaskApiCall.builder().setFeatures(zze.zzb).run(new AppSetIdRequester(this)).setAutoResolveMissingFeatures(false).setMethodKey(27601).build());

        }

        // Status code 17 is one of the codes that AppSetIdClientWrapper sends on to its secondary
        // client.
        return Tasks.forException(new ApiException(new Status(17)));

    }
}
