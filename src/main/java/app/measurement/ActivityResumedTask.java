/*
 * Task that passes an activity resume to the measurement frontend, along with the uptime captured
 * in the MeasurementTask constructor.
 */
package app.measurement;

import android.app.Activity;
import android.os.RemoteException;

import p1.h_2;
import w1.b_2;

final class ActivityResumedTask extends MeasurementTask
{
  final ActivityLifecycleListener owner;
  final Activity activity;

  ActivityResumedTask(ActivityLifecycleListener owner, Activity callback)
  {
    super(owner.service, true);

    this.owner = owner;
    this.activity = callback;
  }

  void execute()
    throws RemoteException
  {
    ((FrontendApi)h_2.l(MeasurementService.getService(this.owner.service))).onActivityResumed(b_2.d3(this.activity), this.uptime);
  }
}
