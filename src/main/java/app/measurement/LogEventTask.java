/*
 * Task that calls the frontend's logEvent with 5 as the first argument, the name, and the value
 * plus two nulls, each wrapped by b_2.d3. It is the only task here that passes reportErrors false
 * to the base.
 */
package app.measurement;

import android.os.RemoteException;

import p1.h_2;
import w1.b_2;

final class LogEventTask extends MeasurementTask
{
  final MeasurementService measurementService;
  final String name;
  final Object value;

  LogEventTask(MeasurementService service, boolean flag, int level, String name, Object value, Object secondValue, Object thirdValue)
  {
    super(service, false);

    this.measurementService = service;
    this.name = name;
    this.value = value;
  }

  void execute()
    throws RemoteException
  {
    ((FrontendApi)h_2.l(MeasurementService.getService(this.measurementService))).logEvent(5, this.name, b_2.d3(this.value), b_2.d3(null), b_2.d3(null));
  }
}
