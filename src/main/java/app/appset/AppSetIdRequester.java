package app.appset;

import com.google.android.gms.appset.zza;

import calls.RemoteCall;
import tasks.TaskCompletionSource;

public final class AppSetIdRequester implements RemoteCall {
    public final AppSetIdClient service;

    public AppSetIdRequester(AppSetIdClient appSetIdClient) {
        this.service = appSetIdClient;
    }

    /**
     * The factory must be an AppSetClientImpl whose service is an AppSetServiceProxy, and
     * tasksource must be a TaskCompletionSource; otherwise a ClassCastException is thrown.
     */
    @Override
    public final void accept(Object factory, Object tasksource) {

        ((AppSetServiceProxy)
                ((AppSetClientImpl)factory).getService()).
                requestAppSetId(
                        new zza(null, null),
                        new AppSetIdCallbackImpl(this.service, (TaskCompletionSource)tasksource

                        ));

    }
}
