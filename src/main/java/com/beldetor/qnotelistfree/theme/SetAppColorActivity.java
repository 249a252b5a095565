/*
 * Hosts the theme colour fragment inside the container layout, with its own title. The home button
 * closes the screen, and the chosen font is applied again on every resume.
 */
package com.beldetor.qnotelistfree.theme;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.beldetor.library.FontHelper;
import com.beldetor.qnotelistfree.R;
import com.beldetor.qnotelistfree.SyncAwareNotelistActivity;

import app.theme.ThemeColorFragment;

public class SetAppColorActivity extends SyncAwareNotelistActivity {


    private void showColorFragment() {
        ThemeColorFragment fragment = new ThemeColorFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_frame, fragment)
                .commit();
    }

    @Override
    protected void setupMessageView() {
        // The superclass setup runs first, and then this screen's layout is set. That layout
        // provides R.id.main_frame, which showColorFragment() replaces.
        super.setupMessageView();

        setContentView(R.layout.activity_container_pager);

    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.action_edit_theme_color);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This comes after super.onCreate(), so the content view holding R.id.main_frame is
        // already in place when the fragment is committed.
        showColorFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow simply finishes the activity rather than going through parent
            // navigation.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Passes true when "preference_default_font" is "light" or is not set. It is applied to
        // the whole decor view on each resume, so a font change made on another screen shows up on
        // return.
        FontHelper.applyTypeface(
                this,
                (ViewGroup) getWindow().getDecorView(),
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("preference_default_font", "light")
                        .equals("light")
        );
    }

}
