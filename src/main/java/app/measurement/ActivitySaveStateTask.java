/*
 * Task that asks the measurement frontend for an activity's saved state and passes along the
 * ResultFuture the lifecycle listener waits on. Unlike the tasks that override onSkipped, it
 * leaves that future unset when skipped or failed.
 */
package app.measurement;

import android.app.Activity;
import android.os.RemoteException;

import p1.h_2;
import w1.b_2;

final class ActivitySaveStateTask extends MeasurementTask
{
  final ActivityLifecycleListener owner;
  final Activity activity;
  final ResultFuture listener;

  ActivitySaveStateTask(ActivityLifecycleListener owner, Activity activity, ResultFuture listener)
  {
    super(owner.service, true);

    this.owner = owner;
    this.activity = activity;
    this.listener = listener;
  }

  void execute()
    throws RemoteException
  {
    ((FrontendApi)h_2.l(MeasurementService.getService(this.owner.service))).onActivitySaveInstanceState(b_2.d3(this.activity), this.listener, this.uptime);
  }
}
