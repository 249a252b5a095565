/*
 * Thread factory that builds threads with the default factory and gives each one the fixed name
 * ScionFrontendApi, so every thread it makes shares that name.
 */
package app.measurement;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class NamedThreadFactory
  implements ThreadFactory
{
  private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

  NamedThreadFactory(MeasurementService service)
  {
  }

  public final Thread newThread(Runnable runnable)
  {
    Thread thread = this.defaultFactory.newThread(runnable);
    thread.setName("ScionFrontendApi");
    return thread;
  }
}
