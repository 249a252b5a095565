/*
 * Builds the app's settings screen from a preference XML and wires each entry to an action:
 * opening other activities, showing dialogs, creating a home-screen shortcut, turning sync on or
 * off, or offering a restart. Some entries are added, moved or removed depending on what the
 * purchase manager reports as owned, through hasProFeatures and canUseAppLock. onCreate does the
 * one-time wiring, while onResume refreshes the sync and upgrade entries unless the app lock must
 * be shown first. onResume and onPause share the lockRedirected flag, so leaving for the lock
 * screen does not also start the lock timer.
 */
package com.beldetor.qnotelistfree;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.infodialogs.ChangeLogDialog;
import com.infodialogs.CreditsDialog;
import com.beldetor.actionbarcompat.ActionBarPreferenceActivity;
import com.beldetor.actionbarcompat.ActivityTracker;
import com.beldetor.library.DisplayUtils;
import com.beldetor.library.IntentUtils;
import com.beldetor.qnotelistfree.backups.GoogleDriveSyncHelper;
import com.beldetor.qnotelistfree.billing.SubscriptionSupport;
import com.beldetor.qnotelistfree.provider.NoteListContract;
import com.beldetor.qnotelistfree.util.AppLockManager;
import com.beldetor.qnotelistfree.util.InviteHelper;
import com.beldetor.qnotelistfree.util.MarketHelper;
import com.beldetor.qnotelistfree.util.PurchaseManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SettingsActivity extends ActionBarPreferenceActivity {
	/**
	 * Read in onCreate and read again just before it is passed to disableSynchronization, so an
	 * account chosen in the setup activity during this visit is used.
	 */
	private Account syncAccount;
	/**
	 * NewApi is suppressed because getActionBar is only reached behind the Honeycomb version check
	 * below.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                // Up navigation is turned off but the home button stays clickable;
                // onOptionsItemSelected treats a tap on it as closing this screen.
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(true);
                // The framework's own action bar title view is looked up by name. When it is not
                // found, the padding is skipped.
                View action_bar_drawer_title = findViewById(getResources().getIdentifier("action_bar_title", "id", "android"));
                // The 13 dp of left padding is converted to pixels through DisplayUtils, so the
                // gap scales with screen density.
                float title_spacing_dp = 13.0F;
                int title_spacing_px = DisplayUtils.dpToPx(this, title_spacing_dp);
                if (action_bar_drawer_title != null) {
                    action_bar_drawer_title.setPadding(title_spacing_px, 0, 0, 0);
                }
    		}
        }
		
		setTitle(R.string.title_settings);
        // Loaded before the preferences are inflated; the sync click handler reloads it before
        // using it.
        syncAccount = GoogleDriveSyncHelper.getSyncAccount(this);
		// Most keys looked up below are used without a null check, so they are expected to exist
		// in this XML; the pro subscription entry is handled separately and is created when
		// absent.
		addPreferencesFromResource(R.xml.preference);

		Preference createShortcut = findPreference("preference_shortcut_new_note");
		createShortcut.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				createShortcut();
				return true;
			}
		});
		
		Preference changelog = findPreference("preference_changelog");
		changelog.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new ChangeLogDialog(preference.getContext()).showFullLog();
				return true;
			}
		});
		
		Preference preference_credits = findPreference("preference_credits");
		preference_credits.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new CreditsDialog(preference.getContext()).show();
				return true;
			}
		});
		
		Preference defaultFont = findPreference("preference_default_font");
		// Returning true lets the new font value be stored as well as passed to setDefaultFont.
		defaultFont.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
			    setDefaultFont((String) newValue);
				return true;
			}
		});
		
		Preference sdBackup = findPreference("preference_sd_backup");
		sdBackup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, ManageBackupActivity.class);
				startActivity(intent);
				return true;
			}
		});

        findPreference("preference_setup_synchronization").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                // An empty stored account name means sync is not set up, so the click opens the
                // setup activity; any other value means the click turns sync off for the stored
                // account.
                if (prefs.getString("preference_google_drive_sync_account","").equals("")) {
                    Intent i = new Intent(SettingsActivity.this, SetupGoogleDriveSynchronizationActivity.class);
                    startActivity(i);
                } else {
                    syncAccount = GoogleDriveSyncHelper.getSyncAccount(SettingsActivity.this);
                    GoogleDriveSyncHelper.disableSynchronization(SettingsActivity.this, syncAccount);
                }
                // Runs right away, so after disabling, the title switches back to the setup
                // wording. After starting setup, the stored name is still empty here, and onResume
                // refreshes the title once the user comes back.
                updateSyncPreference();
                return true;
            }
        });
		
		Preference morePaidApphecks = findPreference("preference_more_apps");
		morePaidApphecks.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
                MarketHelper.showMoreApps(SettingsActivity.this);
				return true;
			}
		});

        // get pro upgrade view
        if (SubscriptionSupport.isSupported(this)) {
            // When the XML has no upgrade entry, one is built in code and appended to the
            // appearance group, so the click listener below always has a target.
            Preference upgradePreference = findPreference("preference_pro_subscription");
            if (upgradePreference == null) {
                upgradePreference = new Preference(this);
                upgradePreference.setTitle(R.string.preference_pro_subscription);
                upgradePreference.setSummary(R.string.preference_pro_subscription_summary);
                upgradePreference.setKey("preference_pro_subscription");

                PreferenceCategory group_appearance = (PreferenceCategory) findPreference("group_appearance");
                group_appearance.addPreference(upgradePreference);
            }
            upgradePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsActivity.this, ProSubscriptionActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            upgradePreference.setEnabled(true);
        }

        Preference importFolderPreference = findPreference("preference_import_folder");
        // Without pro features the import entry is removed and then the whole other category is
        // dropped from the screen. updateProPreference then finds no other category and leaves the
        // upgrade entry where it is.
        if (!hasProFeatures()) {
            PreferenceCategory modulCategory = (PreferenceCategory) findPreference("preference_category_other");
            modulCategory.removePreference(importFolderPreference);
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");
            preferenceScreen.removePreference(modulCategory);
        } else {
            importFolderPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsActivity.this, ImportFolderActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        Preference appPinPreference = findPreference("preference_set_app_pin");
        appPinPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this, AppLockPreferencesActivity.class);
                startActivity(intent);
                return true;
            }
        });

        Preference passwordPreference = findPreference("preference_set_master_password");
        passwordPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this, MasterPasswordPreferencesActivity.class);
                startActivity(intent);
                return true;
            }
        });

        Preference appLockPreference = findPreference("preference_app_lock_timeout");
        // The lock timeout entry stays only if the user has pro features or owns the separate app
        // lock upgrade.
        if (!canUseAppLock()) {
            PreferenceCategory securityModul = (PreferenceCategory) findPreference("preference_category_security");
            securityModul.removePreference(appLockPreference);
        }

        Preference languagePreference = findPreference("preference_language");
        // Returning true stores the new language right away; the dialog only offers the restart,
        // and the new value is kept even if the user dismisses it.
        languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                showRestartDialog();
                return true;
            }
        });
        Preference fontScalePreference = findPreference("preference_font_scale");
        fontScalePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                showRestartDialog();
                return true;
            }
        });

		findPreference("preference_invite").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
                InviteHelper.sendInvite(SettingsActivity.this);
				return true;
			}
		});

		findPreference("preference_follow_us_on_facebook").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse("https://www.facebook.com/example-app-page"));

				// tryStartActivity reports whether an activity could be started for the web page;
				// the toast shows only when it returns false.
				if(IntentUtils.tryStartActivity(SettingsActivity.this, browserIntent)) {
				}
				else {
					Toast.makeText(SettingsActivity.this, "Could not open url.", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
	}

    /**
     * Offers a full restart through the splash activity, used after language or font scale
     * changes.
     */
    private void showRestartDialog() {
        final String restartMessage = getString(R.string.message_app_needs_to_restart);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(restartMessage).setTitle(getString(R.string.title_app_needs_restart));
        builder.setPositiveButton(getString(R.string.btn_restart), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent mStartActivity = new Intent(SettingsActivity.this, Splash_Activity.class);
                // CLEAR_TASK together with NEW_TASK replaces the whole task, so no old activity
                // remains under the restarted splash screen.
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);

                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // ActivityTracker.finishAll is called before the splash activity starts, and this
                // screen finishes itself last.
                ActivityTracker.finishAll();
                SettingsActivity.this.startActivity(mStartActivity);
                SettingsActivity.this.finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

	/**
	 * Asks for confirmation, then uses the launcher install-shortcut broadcast to place an icon
	 * that opens a new-note insert on the notes content URI.
	 */
	private void createShortcut() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.title_create_shortcut);
		builder.setMessage(R.string.create_shortcut_message);
		builder.setPositiveButton(R.string.button_create_shortcut, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The insert action on the notes URI opens the note editor. The flags start it in
				// a fresh task that does not show in recents.
				Intent shortcutIntent = new Intent(Intent.ACTION_INSERT, NoteListContract.Notes.CONTENT_URI);
    			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
    			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				

				Intent intent = new Intent();
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.shortcut_new_note));
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(SettingsActivity.this, R.mipmap.ic_launcher_add_note));
				// The launcher reads the shortcut intent, name and icon resource from the extras
				// above. Launchers that do not handle this action create no shortcut.
				intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				SettingsActivity.this.sendBroadcast(intent);
				
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Only the home button is handled here; every other item goes to the parent class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				result = true;
			break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

    /**
     * Uses the same empty-account test as the sync click handler, so the title and summary always
     * describe what the next click will do.
     */
    private void updateSyncPreference() {
        Preference setupSyncPreference = findPreference("preference_setup_synchronization");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getString("preference_google_drive_sync_account","").equals("")) {
            setupSyncPreference.setTitle(R.string.preference_setup_synchronization);
            setupSyncPreference.setSummary(R.string.preference_setup_synchronization_summary);
        } else {
            setupSyncPreference.setTitle(R.string.preference_disable_synchronization);
            setupSyncPreference.setSummary(R.string.preference_disable_synchronization_summary);
        }
    }

    /**
     * Set when onResume sends the user to the lock screen, so the next onPause does not start the
     * lock timer for that same departure.
     */
    private boolean lockRedirected = false;
    @Override
    protected void onResume() {
        super.onResume();
        // When the lock is required, the preference refresh is skipped; it runs on the resume that
        // follows unlocking.
        if (AppLockManager.isLockRequired(this)) {
            this.lockRedirected = true;
            Intent intent = new Intent(this, LockActivity.class);
            this.startActivity(intent);
        } else {
            this.lockRedirected = false;
            updateSyncPreference();
            updateProPreference();
        }
    }

    /**
     * Clears the upgrade summary for pro users and moves the entry out of its own category into
     * the other category; for non-pro users it restores the upgrade summary.
     */
    private void updateProPreference() {
        Preference upgradePreference = findPreference("preference_pro_subscription");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (hasProFeatures()) {
            upgradePreference.setSummary("");
            // remove upgrade link if user is pro
            PreferenceCategory upgradeCategory = (PreferenceCategory) findPreference("preference_category_upgrade");
            PreferenceCategory modulCategory = (PreferenceCategory) findPreference("preference_category_other");
            // On the first resume with pro features both categories exist, so the entry is moved.
            // On later resumes the upgrade category has already been removed, findPreference
            // returns null for it, and the move is skipped.
            if (upgradeCategory != null && modulCategory != null) {
                upgradeCategory.removePreference(upgradePreference);
                PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");
                preferenceScreen.removePreference(upgradeCategory);
                // The upgrade entry is moved into "other" only when onCreate kept that category;
                // otherwise the upgrade category stays. Order 1 sets its position among that
                // category's entries.
                modulCategory.addPreference(upgradePreference);
                upgradePreference.setOrder(1);
            }
        } else {
            upgradePreference.setSummary(R.string.preference_pro_subscription_summary);
        }
    }

    private PurchaseManager purchaseManager = null;
    /**
     * Created and initialized on first use with this activity, then reused by every later
     * ownership check on this screen.
     */
    protected PurchaseManager getPurchaseManager() {
        if (this.purchaseManager == null) {
            this.purchaseManager = new PurchaseManager();
            this.purchaseManager.initialize(this);
        }
        return purchaseManager;
    }

    /**
     * Pro features come from any of four owned upgrades or a subscription, or from an owned trial
     * checked against a fixed cutoff.
     */
    public boolean hasProFeatures() {
        Calendar currentDate = GregorianCalendar.getInstance();
        Calendar cutoffDate = GregorianCalendar.getInstance();
        // set changes only the year, month and day, so the cutoff keeps the current time of day,
        // and before compares against that exact moment.
        cutoffDate.set(2015, Calendar.MAY, 2);

        // A trial purchase counts only while the current moment is before the cutoff; once past
        // it, an owned trial alone gives no pro features.
        boolean isTrialActive = getPurchaseManager().ownsTrialPurchase() && currentDate.before(cutoffDate);

        return getPurchaseManager().ownsProUpgrade()
            || getPurchaseManager().ownsProSubscription()
            || getPurchaseManager().ownsLegacyProUpgrade()
            || getPurchaseManager().ownsDiscountedProUpgrade()
                // trial version
            || isTrialActive;
    }

    /**
     * The app lock is allowed with full pro features or with the app lock upgrade alone.
     */
    public boolean canUseAppLock() {
        return hasProFeatures()
                || getPurchaseManager().ownsAppLockUpgrade()
                ;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer starts only when the app lock is on and this pause was not caused by opening
        // the lock screen from onResume.
        if (AppLockManager.isAppLockEnabled(this) && !lockRedirected) {
            AppLockManager.startLockTimer(this);
        }
    }
}
