/*
 * Remote-call step run by the TaskApiCall once the connection is up. It fetches the bound service
 * proxy and sends it a request, along with a callback that completes the caller's task.
 */
package app.appset;

import android.os.RemoteException;

import com.google.android.gms.appset.zza;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class AppSetIdRequester implements RemoteCall {
    public final AppSetIdClient service;

    public AppSetIdRequester(AppSetIdClient appSetIdClient) {
        this.service = appSetIdClient;
    }

    /**
     * factory must be the connected AppSetClientImpl and tasksource the task's
     * TaskCompletionSource, or the casts throw. The request object is built with two null
     * arguments.
     */
    @Override
    public final void accept(Object factory, Object tasksource) throws RemoteException {

        ((AppSetServiceProxy)
                ((AppSetClientImpl)factory).getService()).
                requestAppSetId(
                        new zza(null, null),
                        new AppSetIdCallbackImpl(this.service, (TaskCompletionSource)tasksource

                        ));

    }
}
