/*
 * Builds its screen entirely from the preferences_debug XML resource and ignores rootKey, so the
 * whole resource is always shown.
 */
package app.notes;

import com.beldetor.qnotelistfree.R;
import android.os.Bundle;

import app.base.BasePreferenceFragment;

/**
 * Support settings behind the support code: the cursor window size and the debug info that
 * DisplaySettings reads.
 */
public class DebugPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_debug);
    }

}
