/*
 * Task that asks the measurement frontend for a string by name, with the reply going to the given
 * ResultFuture. When the service is disabled or the call throws, onSkipped sets the future to null
 * instead.
 */
package app.measurement;

import android.os.RemoteException;

import p1.h_2;

final class GetStringTask extends MeasurementTask
{
  final MeasurementService measurementService;
  final String name;
  final ResultFuture listener;

  GetStringTask(MeasurementService service, String name, ResultFuture listener)
  {
    super(service, true);

    this.measurementService = service;
    this.name = name;
    this.listener = listener;
  }

  void execute()
    throws RemoteException
  {
    ((FrontendApi)h_2.l(MeasurementService.getService(this.measurementService))).getString(this.name, this.listener);
  }

  protected final void onSkipped()
  {
    this.listener.set(null);
  }
}
