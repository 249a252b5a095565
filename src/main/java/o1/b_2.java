/*
 * Immutable key made of an Api, its options and a tag, with value equality over all three and a
 * hash computed once at construction. Only the static factory a creates instances. b() returns the
 * Api's zad() result.
 */
package o1;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class b_2 {
    private final Api b;
    private final Api.ApiOptions c;
    private final String d;
    private final int a;

    private b_2(Api api, Api.ApiOptions options, String tag) {
        this.b = api;
        this.c = options;
        this.d = tag;
        // Caching the hash works because all three fields are final, and equals compares exactly
        // these fields.
        this.a = Objects.hashCode(api, options, tag);
    }

    public static b_2 a(Api api, Api.ApiOptions options, String tag) {
        return new b_2(api, options, tag);
    }

    public final String b() {
        return this.b.zad();
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof b_2)) {
            return false;
        }
        b_2 other = (b_2) o;
        return Objects.equal(this.b, other.b) && Objects.equal(this.c, other.c) && Objects.equal(this.d, other.d);
    }

    @Override
    public final int hashCode() {
        return this.a;
    }
}
