/*
 * Preference screen for language, font and theme settings. Changing the language or font scale
 * prompts for an app restart, a default-font change is accepted with no extra step, and the theme
 * color entry opens its own settings screen.
 */
package app.notes;

import com.beldetor.qnotelistfree.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.beldetor.qnotelistfree.Splash_Activity;

import app.base.AppRestarter;
import app.base.BasePreferenceFragment;
import app.notes2.ActivityLauncher;

public class LanguageSettingsFragment extends BasePreferenceFragment {


    /**
     * Builds a dialog with a single OK button; pressing it relaunches the app from the splash
     * activity in a fresh task and finishes the current activity.
     */
    private void showRestartDialog()
    {
        final String title = getString(R.string.app_settings_message_options_changed_title);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(getString(R.string.app_settings_message_options_changed_restart));
        builder.setPositiveButton(getString(R.string.dialog_ok), new android.content.DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent i = new Intent(getActivity(), Splash_Activity.class);
                // NEW_TASK combined with CLEAR_TASK empties the existing task, so the app restarts
                // from the splash activity with no old activities behind it; CLEAR_TASK only takes
                // effect alongside NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                AppRestarter.prepareRestart();
                startActivity(i);
                getActivity().finish();
            }
        });
        builder.create().show();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_new7);


        // Returns true, so the new value is stored as soon as the listener returns, before the
        // user can press OK in the dialog.
        Preference.OnPreferenceChangeListener restartAppInvoker = new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object objValue)
            {
                showRestartDialog();
                return true;
            }
        };

        // Accepts every font choice without a restart prompt.
        findPreference("preference_default_font").setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object objValue) {
                return true;
            }
        });

        findPreference("preference_language").setOnPreferenceChangeListener(restartAppInvoker);

        findPreference("preference_font_scale").setOnPreferenceChangeListener(restartAppInvoker);


        findPreference("preference_theme_color").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActivityLauncher.openThemeColorSettings(getActivity());
                return true;
            }
        });

    }
}
