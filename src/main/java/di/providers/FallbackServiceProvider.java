/*
 * Supplies a Service2: get calls provideFallbackService, which passes
 * ServiceModule.fallbackService() and a message to U0.d_2.c and casts the result. create returns
 * one instance held in Holder, built when Holder is first used.
 */
package di.providers;

public final class FallbackServiceProvider implements U0.b_2 {
  @Override
  public Service2 get() {
    return provideFallbackService();
  }

  public static FallbackServiceProvider create() {
    return Holder.instance;
  }

  public static Service2 provideFallbackService() {
    return (Service2) U0.d_2.c(ServiceModule.fallbackService(), "Cannot return null from a non-@Nullable @Provides method");
  }

  private static abstract class Holder {
    private static final FallbackServiceProvider instance = new FallbackServiceProvider();
  }
}
