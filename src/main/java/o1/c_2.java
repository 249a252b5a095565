package o1;

import android.os.Bundle;

public interface c_2 {
    void I(Bundle bundle);

    void x(int code);
}
