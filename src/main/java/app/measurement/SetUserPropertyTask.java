/*
 * Task that sends a user property name, value and flag to the measurement frontend, with a
 * ResultFuture for the reply. If the service is disabled or the call throws, onSkipped sets that
 * future to null.
 */
package app.measurement;

import android.os.RemoteException;

import p1.h_2;

final class SetUserPropertyTask extends MeasurementTask
{
  final MeasurementService measurementService;
  final String name;
  final String value;
  final boolean enabled;
  final ResultFuture listener;

  SetUserPropertyTask(MeasurementService service, String name, String value, boolean enabled, ResultFuture listener)
  {
    super(service, true);

    this.measurementService = service;
    this.name = name;
    this.value = value;
    this.enabled = enabled;
    this.listener = listener;
  }

  void execute()
    throws RemoteException
  {
    ((FrontendApi)h_2.l(MeasurementService.getService(this.measurementService))).setUserProperty(this.name, this.value, this.enabled, this.listener);
  }

  protected final void onSkipped()
  {
    this.listener.set(null);
  }
}
