/*
 * Shows a single screen holding a ThemeColorFragment. onCreate places the fragment in the item
 * container, the up button closes the screen, and each resume re-applies the chosen font to the
 * whole window.
 */
package com.beldetor.qnotelistfree;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.beldetor.library.FontHelper;
import com.beldetor.qnotelistfree.fragments.ThemeColorFragment;

public class SetAppColorActivity extends BaseThemedActivity {

    @SuppressLint("NewApi")
    private void showColorFragment(){
        ThemeColorFragment themeColorFragment = new ThemeColorFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.item_container, themeColorFragment).commit();
    }

    @Override
    protected void initializeLayout() {
        super.initializeLayout();
        setContentView(R.layout.activity_set_app_color);
    }

    @Override
    protected CharSequence getActivityTitle() {
        return getString(R.string.preference_theme_color);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showColorFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                this.finish();
                return true;
            default:return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FontHelper.applyFont(this, (ViewGroup) getWindow().getDecorView(), PreferenceManager.getDefaultSharedPreferences(this).getString("preference_default_font", "light").equals("light"));
    }
}
