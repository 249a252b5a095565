/*
 * Task that sends a bundle to the measurement frontend with the wall-clock time from construction
 * and a ResultFuture for the reply. If the service is disabled or the call throws, onSkipped sets
 * that future to null, so the future still gets a value.
 */
package app.measurement;

import android.os.Bundle;
import android.os.RemoteException;

import p1.h_2;

final class DispatchBundleTask extends MeasurementTask
{
  final MeasurementService measurementService;
  final Bundle bundle;
  final ResultFuture listener;

  DispatchBundleTask(MeasurementService service, Bundle bundle, ResultFuture listener)
  {
    super(service, true);

    measurementService = service;
    this.bundle = bundle;
    this.listener = listener;
  }

  void execute()
    throws RemoteException
  {
    ((FrontendApi)h_2.l(MeasurementService.getService(measurementService))).dispatchBundle(this.bundle, this.listener, this.timestamp);
  }

  protected final void onSkipped()
  {
    this.listener.set(null);
  }
}
