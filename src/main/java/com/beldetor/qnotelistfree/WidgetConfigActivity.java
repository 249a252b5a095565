/*
 * Base configuration screen for home-screen list widgets; subclasses supply the updater and the
 * preferences name. onCreate reads the widget id and the "updating" flag, sets RESULT_CANCELED by
 * default, and fills the checkboxes from saved values or from defaults. The save button stores the
 * folder id and checkbox states, updates the widget immediately, returns RESULT_OK, and records
 * the widget trial start date the first time it is saved without the upgrade. A new placement that
 * finishes without saving has its widget id deleted in onStop.
 */
package com.beldetor.qnotelistfree;

import app.dialog.WidgetTrialDialog;

import widget.ListWidgetUpdater;
import widget.WidgetPreferences;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

import java.util.Calendar;

public abstract class WidgetConfigActivity extends FolderDrawerActivity
{

	/**
	 * Stays 0 until setFolderId receives a value other than -1.
	 */
	private long folderId = 0;

	boolean paused = false;
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Cleared only by a successful save; together with updating it decides whether onStop deletes
	 * the widget id.
	 */
	boolean widgetPending = true;
	boolean updating = false;

	public void setFolderId(long folderId)
	{

		// -1 is ignored, so the previously chosen folder is kept.
		if (folderId == -1L)
		{
			return;
		}

		this.folderId = folderId;
	}


	protected abstract ListWidgetUpdater getWidgetProvider();
	protected abstract String getWidgetPrefsName();

	private View.OnClickListener saveClickListener = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			saveWidgetSettings(folderId);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(Activity.RESULT_OK, resultValue);

			if(!isWidgetsUpgraded()) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(WidgetConfigActivity.this);
				// The contains check keeps the first activation date, so later saves never move
				// it.
				if (!prefs.contains("widgets_trial_activation_date")) {
					SharedPreferences.Editor edit = prefs.edit();
					edit.putLong("widgets_trial_activation_date", getTodayMillis());
					edit.commit();
				}
			}
			widgetPending = false;
			finish();
		}
	};

	public void deleteAppWidget(int appWidgetId)
	{
		AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1);
		appWidgetHost.deleteAppWidgetId(appWidgetId);
	}

	private long getTodayMillis()
	{

		// Keeps only the current date: the calendar is reset to epoch 0 before year, month and day
		// are set, so the time-of-day fields come from epoch 0 rather than now, and two calls on
		// the same day return equal values.
		Calendar cal = Calendar.getInstance();

		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);

		cal.setTimeInMillis(0);
		cal.set(year, month, day);

		return cal.getTimeInMillis();
	}

	private void populateCheckBoxes()
	{

		// When reconfiguring, the saved values are shown; a new widget defaults to all four
		// actions on and hiding completed items off.
		if (updating)
		{
			ContentValues widgetPrefs = WidgetPreferences.load(this, appWidgetId, getString(R.string.default_prefs_widgets),
					getWidgetPrefsName());
			((AppCompatCheckBox) findViewById(R.id.widget_configure_note_page_new))
					.setChecked(widgetPrefs.getAsBoolean("WIDGET_KEY_ACTION_NEW_NOTE"));
			((AppCompatCheckBox) findViewById(R.id.widget_configure_note_page_overview))
					.setChecked(widgetPrefs.getAsBoolean("WIDGET_KEY_ACTION_OVERVIEW"));
			((AppCompatCheckBox) findViewById(R.id.widget_configure_note_page_calendar))
					.setChecked(widgetPrefs.getAsBoolean("WIDGET_KEY_ACTION_CALENDAR"));
			((AppCompatCheckBox) findViewById(R.id.widget_configure_note_page_configure))
					.setChecked(widgetPrefs.getAsBoolean("WIDGET_KEY_ACTION_CONFIGURE"));
			((AppCompatCheckBox) findViewById(R.id.widget_configure_hide_completed_items))
					.setChecked(widgetPrefs.getAsBoolean("WIDGET_KEY_HIDE_COMPLETED_ITEMS"));
		}
		else
		{
			((AppCompatCheckBox) findViewById(R.id.widget_configure_note_page_new)).setChecked(true);
			((AppCompatCheckBox) findViewById(R.id.widget_configure_note_page_overview)).setChecked(true);
			((AppCompatCheckBox) findViewById(R.id.widget_configure_note_page_calendar)).setChecked(true);
			((AppCompatCheckBox) findViewById(R.id.widget_configure_note_page_configure)).setChecked(true);
			((AppCompatCheckBox) findViewById(R.id.widget_configure_hide_completed_items)).setChecked(false);

		}
	}

	protected void saveWidgetSettings(long folderId)
	{

		// These keys must match the ones populateCheckBoxes reads, or a reconfigured widget shows
		// wrong states.
		ContentValues widgetPrefs = new ContentValues();
		widgetPrefs.put("NOTE_LIST_WIDGET_KEY_FOLDER_ID", folderId);
		widgetPrefs.put("WIDGET_KEY_ACTION_NEW_NOTE",
				((AppCompatCheckBox) findViewById(R.id.widget_configure_note_page_new)).isChecked());
		widgetPrefs.put("WIDGET_KEY_ACTION_OVERVIEW",
				((AppCompatCheckBox) findViewById(R.id.widget_configure_note_page_overview)).isChecked());
		widgetPrefs.put("WIDGET_KEY_ACTION_CALENDAR",
				((AppCompatCheckBox) findViewById(R.id.widget_configure_note_page_calendar)).isChecked());
		widgetPrefs.put("WIDGET_KEY_ACTION_CONFIGURE",
				((AppCompatCheckBox) findViewById(R.id.widget_configure_note_page_configure)).isChecked());
		widgetPrefs.put("WIDGET_KEY_HIDE_COMPLETED_ITEMS",
				((AppCompatCheckBox) findViewById(R.id.widget_configure_hide_completed_items)).isChecked());

		WidgetPreferences.save(this, appWidgetId, widgetPrefs, getString(R.string.default_prefs_widgets),
				getWidgetPrefsName());

		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		// The same values are pushed to the widget at once, so it reflects the new settings
		// without waiting for a periodic update.
		getWidgetProvider().updateWidget(this, widgetManager,
				appWidgetId, widgetPrefs);
	}

	@Override protected void setupMessageView()
	{
		setContentView(R.layout.activity_widget_configure);
		// The save button is wired here because this is where the layout is inflated.
		findViewById(R.id.widget_configure_save_button).setOnClickListener(saveClickListener);
	}

	@Override
	protected CharSequence getTitleText()
	{
		return getString(R.string.menu_widget);
	}

	@Override
	protected boolean isAppLockExempt()
	{
		// Exempt from the app lock, so a widget can be configured without unlocking.
		return true;
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		widgetPending = true;

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			// Without the extra, the id stays INVALID_APPWIDGET_ID.
			appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			updating = extras.getBoolean("updating", false);
		}
		else{
			updating = false;
		}

		// If they gave us an intent without the widget id, just bail.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			finish();
		}

		// Return RESULT_CANCELED if the user backs out
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Defaults to cancelled so backing out reports cancellation; a save overwrites this with
		// RESULT_OK.
		setResult(RESULT_CANCELED, resultValue);

		populateCheckBoxes();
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

	@Override protected void onPause()
	{
		paused = true;
		super.onPause();
	}

	@Override protected void onResume()
	{
		super.onResume();
		paused = false;

		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

		// The trial dialog is shown on every resume while widgets are not upgraded.
		if(!isWidgetsUpgraded()) {
			(new WidgetTrialDialog()).showWidgetTrialDialog(this);
		}
	}

	@Override protected void onStop()
	{
		// Deletes only a new placement that is finishing without a save; reconfiguring an existing
		// widget never deletes it.
		if (isFinishing() && widgetPending && !updating)
		{
			deleteAppWidget(appWidgetId);
		}

		super.onStop();
	}
}
