/*
 * Shows a strip of share buttons: one each for Google+ and Facebook, kept only when the checker
 * reports that network available, and each wired to a listener built from the Play Store app URL
 * resource. The bar starts hidden. showIfEligible decides whether to slide it in, using a clicked
 * flag and a once-per-day countdown kept in the default SharedPreferences. After each show, a
 * Handler posts a runnable that hides the bar again 10 seconds later.
 */
package com.beldetor.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Calendar;

public class RecommendBar extends LinearLayout {

	private boolean hasButton = false;
	private Handler hideHandler = null;
	private final Runnable hideRunnable = new HideBarRunnable(this);

	public RecommendBar(Context context) {
		super(context);
		setupViews();
	}

	public RecommendBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	@SuppressLint("NewApi")
	public RecommendBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupViews();
	}

	protected void setupViews() {

		final String appUrl = getContext().getString(StringRes.playstore_app_url);
		// An empty URL resource fails construction outright, so the view cannot be built without
		// it.
		if (appUrl.equals("")) {
			throw new ExceptionInInitializerError("Resource string playstore_app_url is empty");
		}

		setBackgroundColor(getContext().getResources().getColor(ColorRes.notification_bar_background));

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View barBtns = li.inflate(LayoutRes.recommend_bar, null);
		addView(barBtns);

		// don't do anything else when in edit mode
		if (isInEditMode()) {
			// The layout preview stops here, before the share checks and before the bar is hidden
			// at the end of this method.
			return;
		}

		// ----- Check for Google+ ------
		final Button btnGoogleplus = (Button) findViewById(IdRes.btn_recommend_bar_googleplus);
		if (ShareAppChecker.isGooglePlusAvailable(getContext())) {

			final OnClickListener clickGoogleplus = new GooglePlusClickListener(this, appUrl);
			btnGoogleplus.setOnClickListener(clickGoogleplus);
			// hasButton becomes true as soon as either share button is usable, and isButtonShown
			// reports exactly this flag.
			hasButton = true;
		} else {
			btnGoogleplus.setVisibility(View.GONE);
		}

		// ------ Check for Facebook -----------
		final Button btnFacebook = (Button) findViewById(IdRes.btn_recommend_bar_facebook);
		if (ShareAppChecker.isFacebookAvailable(getContext())) {

			final OnClickListener clickFacebook = new FacebookClickListener(this, appUrl);
			btnFacebook.setOnClickListener(clickFacebook);
			hasButton = true;
		} else {
			btnFacebook.setVisibility(View.GONE);
		}

		// The bar stays hidden until showIfEligible decides to show it.
		this.setVisibility(View.GONE);
	}

	private long getTodayMillis() {
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);

		// The time fields are reset before the date is set again, so every call on the same
		// calendar date returns the same value, which consumeCountdown uses as a day key.
		cal.setTimeInMillis(0);
		cal.set(year, month, day);
		return cal.getTimeInMillis();
	}

	/**
	 * Decrements a stored counter, starting from 10, at most once per calendar date and returns
	 * true only on the steps that reach 3 or 0. Example: the seventh distinct day goes 4 to 3 and
	 * returns true, and the tenth goes 1 to 0 and returns true. Once the counter is 0 it never
	 * changes again and every call returns false.
	 */
	private Boolean consumeCountdown(SharedPreferences pref) {
		int count = pref.getInt("recommend_bar_countdown", 10);

		Boolean showDialog = false;
		if (count == 0) {
			showDialog = false;
		} else {

			Long lastCountdownDate = pref.getLong("recommend_bar_countdown_last_date", 0);
			// A second call on the same date consumes nothing and returns false.
			if (lastCountdownDate == getTodayMillis()) {
				showDialog = false;
			} else {
				count--;

				final SharedPreferences.Editor edit = pref.edit();
				edit.putInt("recommend_bar_countdown", count);
				edit.putLong("recommend_bar_countdown_last_date", getTodayMillis());
				edit.commit();

				if (count == 0 || count == 3) {
					showDialog = true;
				}
			}
		}
		return showDialog;
	}

	/**
	 * Checks if there is a button available and if the user is eligible who should see it
	 *
	 * @return true if the bar was shown
	 */
	public boolean showIfEligible() {

		boolean result = false;
		if (isButtonShown()) {
			// does user have already clicked the button
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
			// Once this flag is true, the method never shows the bar again.
			boolean isClicked = pref.getBoolean("recommend_bar_clicked", false);

			if (!isClicked) {

				// check for bar display countdown
				boolean showBar = consumeCountdown(pref);
				if (showBar) {
					setVisibility(View.VISIBLE);
					Animation slideIn = AnimationUtils.loadAnimation(getContext(), AnimRes.slide_in_from_bottom);
					startAnimation(slideIn);

					// A pending hide is removed first, so the 10 second delay always counts from
					// the latest show.
					if (hideHandler == null) {
						hideHandler = new Handler();
					} else if (hideRunnable != null) {
						hideHandler.removeCallbacks(hideRunnable);
					}
					hideHandler.postDelayed(hideRunnable, 10000);
					result = true;
				}
			}
		}
		return result;
	}

	final void hideBar() {
		Animation slideOut = AnimationUtils.loadAnimation(getContext(), AnimRes.slide_out_to_bottom);
		// The slide-out animation is started, but the visibility is set to GONE straight away,
		// without waiting for the animation to end.
		startAnimation(slideOut);
		setVisibility(View.GONE);
	}

	public boolean isButtonShown() {
		return hasButton;
	}

}
