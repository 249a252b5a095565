package o1;

public final class b_2 {
    private final n1.a_2 b;
    private final n1.a_2.d_2 c;
    private final String d;
    private final int a;

    private b_2(n1.a_2 api, n1.a_2.d_2 options, String tag) {
        this.b = api;
        this.c = options;
        this.d = tag;
        // The hash is computed once here; the fields are final, so it stays consistent with
        // equals.
        this.a = p1.f_2.b(api, options, tag);
    }

    public static b_2 a(n1.a_2 api, n1.a_2.d_2 options, String tag) {
        return new b_2(api, options, tag);
    }

    public final String b() {
        return this.b.c();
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
        // Equal only when api, options and tag all match, the same values the cached hash was
        // built from.
        return p1.f_2.a(this.b, other.b) && p1.f_2.a(this.c, other.c) && p1.f_2.a(this.d, other.d);
    }

    @Override
    public final int hashCode() {
        return this.a;
    }
}
