package o1;

import com.google.android.gms.common.api.Status;

public class a_2 implements l_2 {
    @Override
    public final Exception a(Status status) {
        return p1.a_2.a(status);
    }
}
