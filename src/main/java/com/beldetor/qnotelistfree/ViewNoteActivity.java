/*
 * Shows one note, whose id is the second path segment of the intent's data URI, in
 * NoteViewFragment inside R.id.note_layout. On wide layouts the fragment shows its actions and is
 * read-only, and a floating edit button calls editNote; on narrow layouts the fragment is
 * editable. An AdController created in onCreate is enabled unless remove-ads is unlocked. Its
 * banner follows pause, resume and destroy, and Back or Up may show an interstitial whose
 * dismissal finishes the activity. Fragment callbacks for a missing or deleted note also finish
 * it.
 */
package com.beldetor.qnotelistfree;

import app.ads.AdController;

import app.helper.EmptyStateHelper;

import app.notes.NoteViewFragment;

import app.notes2.ColorThemes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.beldetor.library.ChattyScrollView;
import com.beldetor.library.ColorResolver;

public class ViewNoteActivity extends FolderDrawerActivity implements
		NoteViewFragment.NoteViewCallbacks, AdController.DismissListener{

	private AdController adManager = null;
	private EmptyStateHelper floatingMenu = null;

	private void showNoteFragment() {
		NoteViewFragment noteViewFragment = new NoteViewFragment();
		Bundle bundle = new Bundle();

		Intent intent = getIntent();
		Uri uri = intent.getData();
		// Needs at least two path segments; for example, a path "/notes/42" gives segments
		// ["notes", "42"] and the id 42. A null URI or a shorter path shows the not-found text
		// instead.
		if (uri == null || uri.getPathSegments().size() <= 1) {
			showNoteNotFound();
			return;
		}

		try {
			// The id is parsed as an int and widened to long, so a non-numeric segment or one
			// outside int range shows not-found.
			bundle.putLong("note",
					Integer.parseInt(uri.getPathSegments().get(1)));
			noteViewFragment.setArguments(bundle);
		} catch (NumberFormatException nfe) {
			showNoteNotFound();
			return;
		}

		boolean isWideScreen = isWideLayout();
		// A wide layout gives the fragment its actions and makes it read-only; a narrow layout
		// makes it editable.
		noteViewFragment.setShowActions(isWideScreen);
		noteViewFragment.setEditable((!isWideScreen));

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.note_layout, noteViewFragment)
				.commit();
	}

	private void setUpFloatingMenu() {
		// The button is built once; later calls keep the existing helper.
		if (this.floatingMenu == null) {
			this.floatingMenu = EmptyStateHelper.create(this)
					.setColor(android.R.color.white)
					.setIcon(R.drawable.ic_edit)
					.setButtonId(R.id.action_edit)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The fragment is looked up at click time, and the click does nothing
							// while none is attached.
							NoteViewFragment fragment = (NoteViewFragment) getSupportFragmentManager().findFragmentById(R.id.note_layout);
							if (fragment == null) {
								return;
							}

							fragment.editNote();
						}
					}).build();
		}
	}

	private void showNoteNotFound() {
		TextView noteNotFound = (TextView) findViewById(R.id.note_not_found);
		noteNotFound.setText(getString(R.string.note_not_found));
		noteNotFound.setVisibility(View.VISIBLE);
	}

	@Override
	public ChattyScrollView getChattyScrollView()
	{
		return (ChattyScrollView) findViewById(R.id.note_scrollview);
	}

	@Override
	protected void setupMessageView() {
		setContentView(R.layout.view_note);
		// The floating button exists only on wide layouts, so floatingMenu stays null otherwise,
		// which is why onResume and onDestroy check it.
		if (isWideLayout()) {
			setUpFloatingMenu();
		}
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	@Override
	public void updateUi()
	{
		// Skipped while adManager is null, since it is only created in onCreate after
		// super.onCreate.
		if (this.adManager == null) {
			return;
		}

		getPrefs().loadState(this);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_container);
		// With consent the banner is hidden; otherwise it is loaded only when
		// shouldShowAdsSettings() holds, and in any other case nothing changes.
		if(hasAdsConsent()) {
			this.adManager.hideBanner(adLayout);
		} else if (shouldShowAdsSettings()) {
			this.adManager.loadBannerWithConsent(this, adLayout,
					new AdController.ShowCompleteListener()
			{
				@Override
				public void onComplete()
				{

				}
			});
		}

		super.updateUi();
	}

	@Override
	protected CharSequence getTitleText() {
		// Wide layouts show an empty title.
		if (isWideLayout()) {
			return "";
		}
		
		return getString(R.string.view_title);
	}

	@Override
	public void setBackgroundColor2(String noteColor) {
		// When the wc_wrapper view exists it gets the themed drawable; otherwise the whole
		// activity_layout gets the plain named colour.
		LinearLayout view = (LinearLayout) findViewById(R.id.wc_wrapper);
		if (view != null) {
			view.setBackgroundResource(ColorThemes
					.getThemeDrawableId(noteColor));
		}
		else{
			findViewById(R.id.activity_layout).setBackgroundColor(
					ColorResolver.getNamedColorOrDefault(this, noteColor));
		}

		// The edit button is present only when the floating menu was built.
		ImageButton edit_button = (ImageButton) findViewById(R.id.action_edit);
		if(edit_button != null) {
			edit_button.setBackgroundResource(ColorThemes
					.getThemeStyleId(noteColor));
		}

		applyThemeColor(noteColor);

	}

	@Override
	public void onNoteMissing() {
		finish();
	}

	@Override
	public void onNoteDeleted() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Show Note Fragment
		showNoteFragment();

		//Set up ads
		this.adManager = new AdController(
				!getPrefs().isRemoveAdsUnlocked(),
				!getPrefs().isRemoveAdsUnlocked(),
				true,
				"",
				"",
				"https://notes.example/privacy-policy/");
		this.adManager.setDismissListener(this);
	}

	@Override
	public void onBackPressed() {
		if (shouldShowAdsSettings()) {
			// showInterstitial returning false means no ad was shown, so Back proceeds at once;
			// when an ad is shown, onDismissed finishes the activity later.
			if (!this.adManager.showInterstitial(this)) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy()
	{
		if (this.floatingMenu != null) {
			this.floatingMenu.destroy();
		}

		// adManager is set in onCreate, before the pause, resume and destroy callbacks call it.
		this.adManager.destroyBanner();

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		this.adManager.pauseBanner();
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		NoteViewFragment fragment = (NoteViewFragment) getSupportFragmentManager().findFragmentById(
				R.id.note_layout);
		// The add-note group is hidden while a live note is shown, and shown when no fragment is
		// attached or the note was deleted.
		if (fragment != null && !fragment.isDeleted()) {
			menu.setGroupVisible(R.id.menu_group_add_note, false);
		} else {
			menu.setGroupVisible(R.id.menu_group_add_note, true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		//Show Floating Menu Button
		if (this.floatingMenu != null) {
			this.floatingMenu.setVisibility(View.VISIBLE);
		}

		this.adManager.resumeBanner();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		NoteViewFragment fragment = (NoteViewFragment) getSupportFragmentManager().findFragmentById(
				R.id.note_layout);

		if (fragment != null) {
			// Handle Menu Actions
			switch (item.getItemId()) {
				case R.id.action_delete:
					fragment.deleteNote();
					break;
				case R.id.action_copy:
					fragment.copyNote();
					break;
				case android.R.id.home:
					// Up follows the same interstitial rule as onBackPressed.
					if (shouldShowAdsSettings()) {
						Log.d("NavigationFra..tyBase", "onOptionsItemSelected: home");
						if (!this.adManager.showInterstitial(this)) {
							this.finish();
						}
					} else {
						this.finish();
					}
					break;
				default:
					return super.onOptionsItemSelected(item);
			}
		} else {
			if (item.getItemId() == android.R.id.home) {
				if (shouldShowAdsSettings()) {
					Log.d("NavigationFra..tyBase", "onOptionsItemSelected: home");
					if (!this.adManager.showInterstitial(this)) {
						this.finish();
					}
				} else {
					this.finish();
				}
			} else {
				// Wait until the note fragment is available
				return false;
			}
		}

		return true;
	}

	@Override
	public void onDismissed()
	{
		Log.d("NavigationFra..tyBase", "onInterstitialClosed: ");
		// Finishing here completes the Back or Up action that the interstitial delayed.
		this.finish();
	}
}
