/*
 * Drives the app under Robolectric the way a user would, from the manifest's launcher activity
 * onward. launch prepares the host through host() and starts the launcher. follow, press and
 * pressDrawerItem each check for an intent the current screen has just started, build that
 * activity and recurse, so the shared screens list grows in the order the screens appeared. find
 * and collect walk the visible view tree: find to locate a text to click, collect to print a
 * screen. The other tests reuse these helpers, and start() is itself a runnable walk driven by the
 * app.press property.
 */
package com.beldetor.qnotelistfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's start under Robolectric, its host: launches the manifest's MAIN/LAUNCHER activity as a
 * user would, follows each activity it starts and prints each screen (its activity and the texts
 * shown). -Dapp.press="Text 1,Text 2" presses the views with those texts in turn, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/**
	 * Turns on the printing of every screen reached; within this class only start() sets it.
	 */
	static boolean VERBOSE = false;

	/**
	 * The host's part: the package manager maps the app's uid to its package, and the store app
	 * that purchases go through is installed, as on a device.
	 */
	public static Context host() {
		Context context = RuntimeEnvironment.getApplication();
		// Without this mapping the package manager has no package name for the process's own uid,
		// so code that looks the calling package up from its uid would find nothing.
		shadowOf(context.getPackageManager()).setNameForUid(Process.myUid(), context.getPackageName());
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		// A bare PackageInfo is enough for the package to count as installed when code asks the
		// package manager about it.
		shadowOf(context.getPackageManager()).installPackage(store);
		return context;
	}

	/** Starts the launcher activity and returns the screens it leads to, newest last. */
	public static List<Activity> launch(Intent extras) throws Exception {
		Context context = host();
		// The manifest's MAIN/LAUNCHER entry supplies the component, and any given extras are
		// merged in so the first screen sees them as if it had been launched with them.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (extras != null) intent.putExtras(extras);
		List<Activity> screens = new ArrayList<>();
		// setup() takes the activity through create, start, post-create, resume and visible before
		// follow inspects it.
		follow(screens, Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup());
		return screens;
	}

	/** Sets the activity up, then each activity it starts, until none is started. */
	public static Activity follow(List<Activity> screens, ActivityController<? extends Activity> controller)
			throws Exception {
		Activity activity = controller.get();
		// A screen that finished during its own start, such as one that only forwards to another,
		// is not made visible or focused.
		if (!activity.isFinishing()) controller.visible().windowFocusChanged(true);
		// Runs whatever the screen posted to the main looper, including activity starts, before
		// the started intent is read.
		ShadowLooper.idleMainLooper();
		screens.add(activity);
		if (VERBOSE) System.out.println("screen: " + describe(activity));
		// Each call takes the oldest started intent off the shadow's queue, so the same intent is
		// never followed twice.
		Intent next = shadowOf(activity).getNextStartedActivity();
		// An intent with no component, for example an implicit one for another app, ends the chain
		// because there is no class to build.
		if (next == null || next.getComponent() == null) return activity;
		return follow(screens, Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup());
	}

	/** Presses the first shown view whose text is the given one, then follows what it starts. */
	public static Activity press(List<Activity> screens, Activity activity, String text) throws Exception {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) throw new AssertionError("no view shows '" + text + "' on " + describe(activity));
		// The click runs on the view directly, so listeners fire even when the view is not laid
		// out on screen.
		view.performClick();
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next == null || next.getComponent() == null) {
			// When the press starts nothing, the same screen is printed again so the effect of the
			// press on its texts still shows.
			if (VERBOSE) System.out.println("screen: " + describe(activity));
			return activity;
		}
		return follow(screens, Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup());
	}

	/**
	 * Opens the drawer, taps its item at the position and plays the drawer's closing slide, which
	 * a device draws frame by frame; then follows what the item starts.
	 */
	public static Activity pressDrawerItem(List<Activity> screens, Activity activity, int position) throws Exception {
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		ListView list = activity.findViewById(R.id.drawer_list);
		// Passing false opens the drawer with no animation, so the list items exist and can be
		// clicked straight away.
		drawer.openDrawer(Gravity.START, false);
		ShadowLooper.idleMainLooper();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		// One second of looper time lets the delayed work that the item click posted run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// computeScroll is what steps the drawer's settling slide when a frame is drawn, and no
		// frames are drawn here, so it is called once by hand to finish the closing that may start
		// the next screen.
		drawer.computeScroll();
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next == null || next.getComponent() == null) return activity;
		return follow(screens, Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup());
	}

	/**
	 * A depth-first search in child order that returns the first match; a view that is INVISIBLE
	 * or GONE hides its whole subtree.
	 */
	static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		// contentEquals compares characters only, so a label with spans or of any CharSequence
		// type still matches a plain String.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The activity and the texts that it shows. */
	public static String describe(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		// Gives text such as "NotesActivity (Notes): [Notes] [Add]", with the texts in the same
		// depth-first order that find searches.
		return activity.getClass().getSimpleName() + " (" + activity.getTitle() + "):" + texts;
	}

	static void collect(View view, StringBuilder texts) {
		// Hidden subtrees add nothing, and empty TextViews are left out so the printout shows only
		// the texts a user can see.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}

	@Test
	public void start() throws Exception {
		VERBOSE = true;
		List<Activity> screens = launch(null);
		Activity shown = screens.get(screens.size() - 1);
		// With no property set, the default "" splits into a single empty entry, which is skipped;
		// "A,B" presses A and then B on whichever screen A led to.
		for (String text : System.getProperty("app.press", "").split(",")) {
			if (text.isEmpty()) continue;
			System.out.println("press: " + text);
			shown = press(screens, shown, text);
		}
	}
}
