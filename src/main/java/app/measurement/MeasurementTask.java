/*
 * Base for the measurement tasks. The constructor stamps timestamp from currentTimeMillis and
 * uptime from the service clock. run skips the work when the service is disabled; otherwise it
 * calls execute, and if that throws, it logs the exception and then calls onSkipped.
 */
package app.measurement;

import android.os.RemoteException;

abstract class MeasurementTask
  implements Runnable
{
  /**
   * Does nothing by default; tasks holding a ResultFuture override it to set null.
   */
  protected void onSkipped()
  {
  }

  final MeasurementService service;
  final long timestamp;
  final long uptime;
  final boolean reportErrors;

  MeasurementTask(MeasurementService service, boolean reportErrors)
  {
    this.service = service;
    this.timestamp = service.clock.currentTimeMillis();
    this.uptime = service.clock.a();
    this.reportErrors = reportErrors;
  }

  abstract void execute()
    throws RemoteException;

  public final void run()
  {
    if (MeasurementService.isDisabled(this.service))
    {
      onSkipped();
      return;
    }
    try
    {
      execute();
      return;
    }
    catch (Exception e)
    {
      MeasurementService.logException(this.service, e, false, this.reportErrors);
      onSkipped();
    }
  }
}
