package app.appset;

import android.content.Context;

import com.google.android.gms.common.api.Status;

import api.Api;
import api.ApiException;
import api.GoogleApi;
import appsetapi.AppSetFeatures;
import appsetapi.AppSetIdProvider;
import tasks.Task;
import tasks.Tasks;

/**
 * Requests the id through the remote AppSet service, after first checking availability against a
 * minimum version.
 */
public final class AppSetIdClient extends GoogleApi implements AppSetIdProvider {

    private static final Api.ClientKey CLIENT_KEY = new Api.ClientKey();
    private static final Api.ClientBuilder CLIENT_BUILDER = new AppSetClientFactory();
    private static final Api API = new Api("AppSet.API", CLIENT_BUILDER, CLIENT_KEY);
    private final Context context;
    private final com.google.android.gms.common.b_2 availability;

    AppSetIdClient(Context context, com.google.android.gms.common.b_2 availability) {
        super(context, API, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
        this.context = context;
        this.availability = availability;

    }

    @Override
    public final Task getAppSetId() {

        // A non-zero result means the service is unavailable at version 212800000 or above.
        if (this.availability.h(this.context, 212800000) == 0) {

            return execute(

                    com.google.android.gms.common.api.internal.d_2.a().d(AppSetFeatures.ALL).b(new AppSetIdRequester(this)).c(false).e(27601).a());

        }

        // Status 17 is one of the codes the wrapper treats as a reason to try its fallback.
        return Tasks.forException(new ApiException(new Status(17)));

    }
}
