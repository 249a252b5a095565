/*
 * Helpers for the app's fragments: hiding a menu item by id, and applying the typeface chosen in
 * the default font preference.
 */
package app.base;

import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.beldetor.library.FontHelper;

/**
 * Base of the app's fragments: hides menu items and applies the default font preference.
 */
public class BaseFragment extends Fragment {

    /** Hides the menu item with the given id, if the menu holds it. */
    protected void hideMenuItem(Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        // A menu without that id is left as it is.
        if (item != null)
            item.setVisible(false);
    }

    /** Applies the typeface chosen in "preference_default_font" to the view. */
    protected void applyDefaultFont(View view) {
        // Needs an attached fragment, since the preferences and FontHelper both use getActivity();
        // an unset preference counts as light.
        boolean light = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("preference_default_font", "light").equals("light");
        FontHelper.applyTypeface(getActivity(), view, light);
    }
}
