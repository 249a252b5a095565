/*
 * Inflates a preference screen from an XML resource and wires its debug entry so a click opens the
 * debug settings screen through ActivityLauncher.
 */
package app.notes;

import com.beldetor.qnotelistfree.R;
import android.os.Bundle;

import androidx.preference.Preference;

import app.base.BasePreferenceFragment;
import app.notes2.ActivityLauncher;

public class DebugSettingsFragment extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_new11);

        // The key must exist in the resource inflated above, since findPreference returns null for
        // a missing key; returning true marks the click handled.
        findPreference("preference_debug_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActivityLauncher.openDebugSettings(getActivity());
                return true;
            }
        });

    }

}
