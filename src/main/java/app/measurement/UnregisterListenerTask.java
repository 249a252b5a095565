/*
 * Task that asks the measurement frontend to unregister the given ResultFuture. When the service
 * is disabled or the call throws, onSkipped completes that future with null instead.
 */
package app.measurement;

import android.os.RemoteException;

import p1.h_2;

final class UnregisterListenerTask extends MeasurementTask
{
  final MeasurementService measurementService;
  final ResultFuture listener;

  UnregisterListenerTask(MeasurementService service, ResultFuture listener)
  {
    super(service, true);

    this.measurementService = service;
    this.listener = listener;
  }

  void execute()
    throws RemoteException
  {
    ((FrontendApi)h_2.l(MeasurementService.getService(this.measurementService))).unregisterListener(this.listener);
  }

  protected final void onSkipped()
  {
    this.listener.set(null);
  }
}
