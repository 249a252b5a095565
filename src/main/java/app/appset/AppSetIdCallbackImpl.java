/*
 * Completes the caller's pending task when the service replies.
 */
package app.appset;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.appset.zzc;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

final class AppSetIdCallbackImpl extends AppSetIdCallbackStub {

    final TaskCompletionSource callback;

    AppSetIdCallbackImpl(AppSetIdClient client, TaskCompletionSource completionSource){
        super();

        this.callback = completionSource;

    }

    @Override
    public final void onResult(Status status, zzc info) {

        // On a success status the task gets an AppSetIdInfo built from the two fields of info, or
        // null when info is null. Otherwise the task fails with an ApiException carrying the
        // status.
        TaskUtil.setResultOrApiException(status, (info!=null)? new AppSetIdInfo(info.zzb(), info.zza()) : null, callback);
    }
}
