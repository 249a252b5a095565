/*
 * Task that logs a named event, with its origin, parameters and two flags, to the measurement
 * frontend. It uses a caller-supplied timestamp when one is given.
 */
package app.measurement;

import android.os.Bundle;
import android.os.RemoteException;

import p1.h_2;

final class LogTimedEventTask extends MeasurementTask
{
  final MeasurementService measurementService;
  final Long timestampOverride;
  final String name;
  final String origin;
  final Bundle params;
  final boolean isUserScoped;
  final boolean isInternal;

  LogTimedEventTask(MeasurementService service, Long timestampOverride, String name, String origin, Bundle params, boolean isUserScoped, boolean isInternal)
  {
    super(service, true);

    this.measurementService = service;
    this.timestampOverride = timestampOverride;
    this.name = name;
    this.origin = origin;
    this.params = params;
    this.isUserScoped = isUserScoped;
    this.isInternal = isInternal;
  }

  void execute()
    throws RemoteException
  {
    // Example: a null override sends this.timestamp, the wall-clock millis read in the
    // MeasurementTask constructor. An override of 1000 sends 1000 whatever the construction time
    // was.
    long l = this.timestampOverride == null ? this.timestamp : this.timestampOverride.longValue();
    ((FrontendApi)h_2.l(MeasurementService.getService(this.measurementService))).logTimedEvent(this.name, this.origin, this.params, this.isUserScoped, this.isInternal, l);
  }
}
