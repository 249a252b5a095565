/*
 * Task that forwards an activity's creation, with part of its saved state, to the measurement
 * frontend. It is stamped with the uptime taken when the task was built.
 */
package app.measurement;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;

import p1.h_2;
import w1.b_2;

final class ActivityCreatedTask extends MeasurementTask
{
  final ActivityLifecycleListener owner;
  final Bundle bundle;
  final Activity activity;

  ActivityCreatedTask(ActivityLifecycleListener owner, Bundle bundle, Activity activity)
  {
    super(owner.service, true);

    this.owner = owner;
    this.bundle = bundle;
    this.activity = activity;
  }

  void execute()
    throws RemoteException
  {
    // Only the screen service entry of the saved state is passed on
    Bundle filteredBundle = null;
    // A null bundle is passed on as null. A non-null one becomes a new bundle that holds the
    // screen service entry only when that entry is itself a Bundle; otherwise the new bundle is
    // empty.
    if (this.bundle != null)
    {
      filteredBundle = new Bundle();
      if (this.bundle.containsKey("com.google.app_measurement.screen_service"))
      {
        Object screenService = this.bundle.get("com.google.app_measurement.screen_service");
        if ((screenService instanceof Bundle))
          filteredBundle.putBundle("com.google.app_measurement.screen_service", (Bundle)screenService);
      }
    }
    ((FrontendApi)h_2.l(MeasurementService.getService(this.owner.service))).onActivityCreated(b_2.d3(this.activity), filteredBundle, this.uptime);
  }
}
