/*
 * Supplies a Service2: get calls provideService, which passes ServiceModule.primaryService() and a
 * message to U0.d_2.c and casts the result. create returns one instance held in Holder, built when
 * Holder is first used.
 */
package di.providers;

public final class PrimaryServiceProvider implements U0.b_2 {
  @Override
  public Service2 get() {
    return provideService();
  }

  public static PrimaryServiceProvider create() {
    return Holder.instance;
  }

  public static Service2 provideService() {
    return (Service2) U0.d_2.c(ServiceModule.primaryService(), "Cannot return null from a non-@Nullable @Provides method");
  }

  private static abstract class Holder {
    private static final PrimaryServiceProvider instance = new PrimaryServiceProvider();
  }
}
