/*
 * Shows the support screen by placing SupportFragment into R.id.support_layout once the base
 * activity has built the layout, with a fixed green primary colour and a darker status bar.
 * updateUi forwards the current preferences to the fragment, and Up simply finishes.
 */
package com.beldetor.qnotelistfree;

import app.notes.SupportFragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.beldetor.library.ColorResolver;
import com.beldetor.library.FontHelper;

public class SupportAppActivity extends SyncAwareNotelistActivity
{


	private void addSupportFragment() {
		SupportFragment staffFragment = new SupportFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.support_layout, staffFragment).commit();
	}

	@Override
	protected void setupMessageView() {
		super.setupMessageView();
		setContentView(R.layout.report_app);
	}

	@Override
	public void updateUi()
	{
		super.updateUi();

		// May be null until the add transaction from onCreate has run, so the state is pushed only
		// when the fragment is attached.
		SupportFragment staffFragment = (SupportFragment) getSupportFragmentManager().findFragmentById(R.id.support_layout);
		if (staffFragment != null) {
			staffFragment.applyState(getPrefs());
		}
	}

	@Override
	protected CharSequence getTitleText()
	{
		return getString(R.string.support_app);
	}

	@Override
	protected int getPrimaryColor()
	{
		return Color.parseColor("#5e883e");
	}

	@Override
	protected int getStatusBarColor()
	{
		// The status bar uses a darker shade of the same green as getPrimaryColor.
		return ColorResolver.getDarkerColor(Color.parseColor("#5e883e"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Added after super.onCreate, which calls setupMessageView, so R.id.support_layout already
		// exists.
		addSupportFragment();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}


	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String font = prefs.getString("preference_default_font", "light");
		// The typeface flag is true only for the "light" setting; unlike the splash screen, it is
		// reapplied on every resume.
		boolean isLightFont = font.equals("light");
		FontHelper.applyTypeface(this, (ViewGroup) getWindow().getDecorView(),
				isLightFont);
	}
}
