/*
 * Implements ViewHost by forwarding each call to the wrapped Activity, so code written against
 * ViewHost can run inside an activity.
 */
package app.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;

public class ActivityViewHost implements ViewHost {

    private final Activity activity;

    public ActivityViewHost(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View findViewById(int id) {
        return activity.findViewById(id);
    }

    @Override
    public Resources getResources() {
        return activity.getResources();
    }

    @Override
    public TypedArray obtainStyledAttributes(int set, int[] attrs) {
        return activity.obtainStyledAttributes(set, attrs);
    }

    @Override
    public Resources.Theme getTheme() {
        return activity.getTheme();
    }

    @Override
    public ViewGroup getRootView() {
        // The window's decor view is cast to ViewGroup, so a decor view of another type would
        // throw ClassCastException here.
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    @Override
    public Context getContext() {
        // The activity itself serves as the context.
        return activity;
    }

    @Override
    public String getString(int resId) {
        return activity.getString(resId);
    }
}
