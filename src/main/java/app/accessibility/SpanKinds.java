/*
 * Declares an empty type hierarchy nested in an interface: abstract SpanVariantA is the shared
 * base, and seven abstract classes, B through H, extend it directly without adding members.
 */
package app.accessibility;

public interface SpanKinds {

    public abstract class SpanVariantA {
    }

    public abstract class SpanVariantB extends SpanVariantA {
    }

    public abstract class SpanVariantC extends SpanVariantA {
    }

    public abstract class SpanVariantD extends SpanVariantA {
    }

    public abstract class SpanVariantE extends SpanVariantA {
    }

    public abstract class SpanVariantF extends SpanVariantA {
    }

    public abstract class SpanVariantG extends SpanVariantA {
    }

    public abstract class SpanVariantH extends SpanVariantA {
    }
}
