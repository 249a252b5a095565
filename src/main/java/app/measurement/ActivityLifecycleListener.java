/*
 * Application lifecycle callbacks that turn each activity event into a measurement task and hand
 * it to the service through MeasurementService.submit. The frontend calls therefore happen inside
 * the tasks, not in the callbacks. Only the save-state callback waits for an answer: it gives its
 * task a ResultFuture and merges any bundle that comes back into the outgoing state.
 */
package app.measurement;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

final class ActivityLifecycleListener
  implements Application.ActivityLifecycleCallbacks
{
  ActivityLifecycleListener(MeasurementService service)
  {
    this.service = service;
  }

  public final void onActivityCreated(Activity activity, Bundle bundle)
  {
    MeasurementService.submit(this.service, new ActivityCreatedTask(this, bundle, activity));
  }

  public final void onActivityDestroyed(Activity activity)
  {
    MeasurementService.submit(this.service, new ActivityDestroyedTask(this, activity));
  }

  public final void onActivityPaused(Activity activity)
  {
    MeasurementService.submit(this.service, new ActivityPausedTask(this, activity));
  }

  public final void onActivityResumed(Activity activity)
  {
    MeasurementService.submit(this.service, new ActivityResumedTask(this, activity));
  }

  public final void onActivitySaveInstanceState(Activity activity, Bundle outState)
  {
    // Waits up to 50 ms for the state to be saved
    ResultFuture future = new ResultFuture();
    MeasurementService.submit(this.service, new ActivitySaveStateTask(this, activity, future));
    // A null result leaves outState untouched.
    Bundle savedState = future.get(50L);
    if (savedState != null)
      outState.putAll(savedState);
  }

  public final void onActivityStarted(Activity activity)
  {
    MeasurementService.submit(this.service, new ActivityStartedTask(this, activity));
  }

  public final void onActivityStopped(Activity activity)
  {
    MeasurementService.submit(this.service, new ActivityStoppedTask(this, activity));
  }

  /**
   * Shared with every task built here, which reach it through owner.service.
   */
  final MeasurementService service;
}
