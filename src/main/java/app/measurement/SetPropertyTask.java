/*
 * Task that sets a named property on the measurement frontend with its origin, overwrite flag,
 * value wrapped by b_2.d3, and the wall-clock time read at construction. It holds no future, so
 * the empty default onSkipped applies.
 */
package app.measurement;

import android.os.RemoteException;

import p1.h_2;
import w1.b_2;

final class SetPropertyTask extends MeasurementTask
{
  final MeasurementService measurementService;
  final String name;
  final String origin;
  final Object value;
  final boolean overwrite;

  SetPropertyTask(MeasurementService service, String name, String origin, Object value, boolean overwrite)
  {
    super(service, true);

    this.measurementService = service;
    this.name = name;
    this.origin = origin;
    this.value = value;
    this.overwrite = overwrite;
  }

  void execute()
    throws RemoteException
  {
    ((FrontendApi)h_2.l(MeasurementService.getService(this.measurementService))).setProperty(this.name, this.origin, b_2.d3(this.value), this.overwrite, this.timestamp);
  }
}
