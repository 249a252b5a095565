/*
 * Converts a Status into an exception by delegating to ApiExceptionUtil.fromStatus, so code that
 * expects a StatusExceptionMapper gets the library's standard conversion.
 */
package o1;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.StatusExceptionMapper;
import com.google.android.gms.common.internal.ApiExceptionUtil;

public class a_2 implements StatusExceptionMapper {
    @Override
    public final Exception getException(Status status) {
        return ApiExceptionUtil.fromStatus(status);
    }
}
