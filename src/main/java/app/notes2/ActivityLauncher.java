/*
 * Builds the intents for every screen and starts them through one of two paths. Most entry points
 * go through start, which accepts any Context and adds FLAG_ACTIVITY_NEW_TASK when that context is
 * not an Activity, so they also work from a service or the application context. The main screens
 * go through openMainScreen instead, which needs an Activity for its transition and adds launch
 * extras. Note and folder screens receive a content URI with the row id appended, plus an action
 * that separates viewing, editing and inserting.
 */
package app.notes2;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.beldetor.qnotelistfree.AffiliatesAppsActivity;
import com.beldetor.qnotelistfree.AppPreferencesActivity;
import com.beldetor.qnotelistfree.AppPreferencesAppearanceActivity;
import com.beldetor.qnotelistfree.AppPreferencesBehaviorActivity;
import com.beldetor.qnotelistfree.AppPreferencesDebugActivity;
import com.beldetor.qnotelistfree.CalendarActivity;
import com.beldetor.qnotelistfree.EditFolderActivity;
import com.beldetor.qnotelistfree.EditNoteActivity;
import com.beldetor.qnotelistfree.FolderListActivity;
import com.beldetor.qnotelistfree.NotelistActivity;
import com.beldetor.qnotelistfree.ProSubscriptionActivity;
import com.beldetor.qnotelistfree.R;
import com.beldetor.qnotelistfree.SearchActivity;
import com.beldetor.qnotelistfree.SetupGoogleDriveSynchronizationActivity;
import com.beldetor.qnotelistfree.ViewNoteActivity;
import com.beldetor.qnotelistfree.home.HomeActivity;
import com.beldetor.qnotelistfree.theme.SetAppColorActivity;

import contract.FolderUris;
import contract.NoteUris;

/**
 * Starts the screens of the app
 */
public class ActivityLauncher {

    /**
     * Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws, so
     * the flag is added only then; an Activity keeps the launch in its own task.
     */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static void start(Context context, Class<?> screen) {
        start(context, new Intent(context, screen));
    }

    /**
     * Starts a main screen; checks asks it to look for auto-saved notes, the sync date and to sync
     */
    private static void openMainScreen(Activity activity, Intent intent, boolean root, boolean anim, boolean checks) {
        // openHome always passes false here, so the home screen never receives isRootActivity.
        if (root) {
            intent.putExtra("isRootActivity", true);
        }
        // The three check extras are always set together; when checks is false none of them is
        // added at all, rather than added as false.
        if (checks) {
            intent.putExtra("CHECK_AUTOSAVE_RECORDS", true);
            intent.putExtra("CHECK_SYNC_DATE", true);
            intent.putExtra("startsync", true);
        }
        activity.startActivity(intent);
        // Called right after startActivity, as overridePendingTransition requires, so the fade
        // applies to this launch.
        if (anim) {
            activity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fake_activity);
        }
    }

    public static void openHome(Activity activity, boolean anim, boolean checks) {
        openMainScreen(activity, new Intent(activity, HomeActivity.class), false, anim, checks);
    }

    public static void openFolderListWithOptions(Activity activity, boolean root, boolean anim, boolean checks) {
        openMainScreen(activity, new Intent(activity, FolderListActivity.class), root, anim, checks);
    }

    public static void openCalendarWithOptions(Activity activity, boolean root, boolean anim, boolean checks) {
        openMainScreen(activity, new Intent(activity, CalendarActivity.class), root, anim, checks);
    }

    /**
     * A plain launch with no extras; openFolderListWithOptions is the variant for the root flag,
     * the transition or the startup checks.
     */
    public static void openFolderList(Context context) {
        start(context, FolderListActivity.class);
    }

    public static void openCalendar(Context context) {
        start(context, CalendarActivity.class);
    }

    /**
     * The folder id travels as the data URI, not as an extra.
     */
    public static void openNotelist(Context context, long folderId) {
        Intent intent = new Intent(context, NotelistActivity.class);
        intent.setData(ContentUris.withAppendedId(FolderUris.CONTENT_URI, folderId));
        start(context, intent);
    }

    public static void openSearch(Context context, String query) {
        Intent intent = new Intent(context, SearchActivity.class);
        // -4 is the same value as NoteHelper's private SEARCH list id, so the search screen is
        // addressed like a built-in folder; the query text goes in searchkeywords.
        intent.setData(ContentUris.withAppendedId(FolderUris.CONTENT_URI, -4));
        intent.putExtra("searchkeywords", query);
        start(context, intent);
    }

    public static void viewNote(Context context, long noteId) {
        // This Intent constructor sets the action, the data URI and the explicit target class in
        // one call.
        Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(NoteUris.CONTENT_URI, noteId),
                context, ViewNoteActivity.class);
        start(context, intent);
    }

    public static void openEditNote(Context context, long noteId, boolean fromApp) {
        Intent intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(NoteUris.CONTENT_URI, noteId),
                context, EditNoteActivity.class);
        // fromApp is passed through unchanged as called_from_app for the edit screen.
        intent.putExtra("called_from_app", fromApp);
        start(context, intent);
    }

    public static void createNote(Context context, boolean fromApp) {
        // Insert uses the bare notes URI with no id, because the row does not exist yet.
        Intent intent = new Intent(Intent.ACTION_INSERT, NoteUris.CONTENT_URI, context, EditNoteActivity.class);
        intent.putExtra("called_from_app", fromApp);
        start(context, intent);
    }

    public static void openEditFolder(Context context, long folderId) {
        Intent intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(FolderUris.CONTENT_URI, folderId),
                context, EditFolderActivity.class);
        start(context, intent);
    }

    public static void openAppPreferences(Context context) {
        start(context, AppPreferencesActivity.class);
    }

    public static void openAppearanceSettings(Context context) {
        start(context, AppPreferencesAppearanceActivity.class);
    }

    public static void openBehaviorSettings(Context context) {
        start(context, AppPreferencesBehaviorActivity.class);
    }

    public static void openDebugSettings(Context context) {
        start(context, AppPreferencesDebugActivity.class);
    }

    public static void openAffiliatesApps(Context context) {
        start(context, AffiliatesAppsActivity.class);
    }

    public static void openThemeColorSettings(Context context) {
        start(context, SetAppColorActivity.class);
    }

    public static void openProSubscription(Context context) {
        // Like the other settings screens, started with no extras through start, so any Context
        // works.
        start(context, ProSubscriptionActivity.class);
    }

    public static void openDriveSync(Context context) {
        start(context, SetupGoogleDriveSynchronizationActivity.class);
    }

    public static void openAppSettingsDetails(Context context) {
        // Opens the system settings page for this app's own package, built as a package: URI from
        // getPackageName.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        start(context, intent);
    }
}
