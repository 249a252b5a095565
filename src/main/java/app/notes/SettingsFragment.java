/*
 * Builds the main settings screen from a preference XML and attaches an action to each entry,
 * which starts another screen, opens a dialog or runs the consent flow. Entries are shown, hidden
 * or removed based on checks made on the host activity, which must be an AppPreferencesActivity:
 * billing, app lock support, ads consent, trial status. The platform version also decides some
 * entries. When ads consent is not yet known, an AdController requests it asynchronously and
 * adjusts the advertisement entry in its callback. Removals can empty the other category, which
 * hideEmptyOtherCategory then drops.
 */
package app.notes;

import com.beldetor.qnotelistfree.R;
import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.beldetor.qnotelistfree.AppLockPreferencesActivity;
import com.beldetor.qnotelistfree.AppPreferencesActivity;
import com.beldetor.qnotelistfree.ExportToFolderActivity;
import com.beldetor.qnotelistfree.ImportFolderActivity;
import com.beldetor.qnotelistfree.ManageBackupActivity;
import com.beldetor.qnotelistfree.MasterPasswordPreferencesActivity;
import com.beldetor.qnotelistfree.ProSubscriptionActivity;
import com.beldetor.qnotelistfree.SetupGoogleDriveSynchronizationActivity;

import app.ads.AdController;
import app.base.BasePreferenceFragment;
import app.store.ProStatus;
import app.dialogs.ChangelogDialog;
import app.dialogs.CreditsDialog;
import app.drivesync.DriveSyncUtils;
import app.notes2.ActivityLauncher;
import contract.NoteUris;

public class SettingsFragment extends BasePreferenceFragment {

    private Account account;
    /**
     * Non-null only when consent was requested in onCreatePreferences; onPause and onDestroy check
     * it before touching the banner.
     */
    private AdController adConsent = null;

    /**
     * Asks the launcher to pin a shortcut that opens the new-note screen. From Android O it goes
     * through ShortcutManager when pinning is supported, or shows a toast if not; older versions
     * send the legacy install-shortcut broadcast.
     */
    private void addShortcut() {

        // Pinned home screen shortcut that opens the "new note" screen
        Intent intent = new Intent(Intent.ACTION_INSERT, NoteUris.CONTENT_URI);

        // shortcutIntent is the same object as intent, so the flags below are set on the one
        // intent used by both paths.
        Intent shortcutIntent = intent;
        // NEW_TASK with CLEAR_TASK starts the note screen in a fresh task each time, and
        // EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = getActivity().getSystemService(ShortcutManager.class);
            // A null manager does nothing and shows no toast.
            if (shortcutManager != null) {
                if(shortcutManager.isRequestPinShortcutSupported())
                {
                    ShortcutSupport.prepare();
                    // The id is a fixed string, so every request uses the same shortcut id.
                    ShortcutInfo shortcutInfo = ShortcutBuilders
                            .createBuilder(getActivity(), "Notelist_New_Note_Shortcut")
                            .setShortLabel(getString(R.string.createNewNote))
                            .setLongLabel(getString(R.string.createNewNote))
                            .setIcon(Icon.createWithResource(getActivity(), R.drawable.ic_stat_ic_notification))
                            .setIntent(shortcutIntent)
                            .build();
                    // The null callback means the app is not told whether the user accepted the
                    // pin request.
                    shortcutManager.requestPinShortcut(shortcutInfo, null);
                }
                else {
                    Toast.makeText(getActivity(), "Pinned shortcuts are not supported!", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            // Before Android O, the shortcut's intent, label and icon go as extras in a broadcast
            // to launchers that handle the install-shortcut action; nothing reports whether the
            // shortcut was added.
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.createNewNote));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getActivity(), R.drawable.ic_stat_ic_notification));
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            getActivity().sendBroadcast(addIntent);
        }
    }

    /**
     * Removes the other category from the screen once it has no entries left.
     */
    private void hideEmptyOtherCategory() {
        Preference pc = findPreference("preference_category_other");
        PreferenceGroup pcg = (PreferenceCategory)pc;
        if (pcg.getPreferenceCount() == 0) {
            // The root is looked up by its preference_screen key, so that key must exist in the
            // XML for the removal to work.
            pcg = findPreference("preference_screen");
            ((PreferenceScreen)pcg).removePreference(pc);
        }
    }

    /**
     * Asks for confirmation first; only Yes calls addShortcut, and both buttons dismiss the
     * dialog.
     */
    private void confirmAddShortcut() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.preference_shortcut_new_note_title)
                .setMessage(R.string.preference_shortcut_new_note_info)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addShortcut();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        account = DriveSyncUtils.createSyncAccount2(getActivity());

        // Each findPreference call below expects its key in this resource; a missing key returns
        // null.
        addPreferencesFromResource(R.xml.preferences_new);

        findPreference("preference_shortcut_new_note").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                confirmAddShortcut();
                return true;
            }
        });

        findPreference("preference_changelog").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new ChangelogDialog(preference.getContext())
                        .show();
                return true;
            }
        });

        Preference creditsPreference = findPreference("preference_credits");
        creditsPreference.setTitle(getString(R.string.app_name_long));
        creditsPreference.setSummary("version 4.28.1");
        creditsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new CreditsDialog(preference.getContext())
                        .show();
                return true;
            }
        });


        findPreference("preference_sd_backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Backup, sync, subscription, PIN and master password entries each start their
                // activity with an explicit intent.
                Intent i = new Intent(getActivity(), ManageBackupActivity.class);
                startActivity(i);
                return true;
            }
        });

        findPreference("preference_setup_synchronization").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), SetupGoogleDriveSynchronizationActivity.class);
                startActivity(i);
                return true;
            }
        });


        // The subscription entry and its category appear only when both the store check and the
        // activity's billing check pass; otherwise both are hidden and the entry is disabled with
        // no click listener.
        Preference pref = findPreference("preference_pro_subscription");
        PreferenceCategory ppc = (PreferenceCategory)findPreference("preference_category_upgrade");
        // These casts require the host to be an AppPreferencesActivity.
        if ((!ProStatus.isPlayStoreInstalled(getActivity())) || (!((AppPreferencesActivity)getActivity()).isBillingAvailable())) {
            pref.setEnabled(false);
            pref.setVisible(false);
            ppc.setVisible(false);
        }
        else {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(getActivity(), ProSubscriptionActivity.class);
                    startActivity(i);
                    return true;
                }
            });
            pref.setEnabled(true);
            pref.setVisible(true);
            ppc.setVisible(true);
        }

        findPreference("preference_set_app_pin").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), AppLockPreferencesActivity.class);
                startActivity(i);
                return true;
            }
        });


        findPreference("preference_set_master_password").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), MasterPasswordPreferencesActivity.class);
                startActivity(i);
                return true;
            }
        });

        // The lock timeout entry is removed outright, not just hidden, when the activity reports
        // that app lock cannot be used.
        pref = findPreference("preference_app_lock_timeout");
        if (!((AppPreferencesActivity)getActivity()).canUseAppLock()) {
            ((PreferenceCategory)findPreference("preference_category_security")).removePreference(pref);
        }


        Preference adPref = findPreference("preference_advertisement_settings");
        // Hidden until consent is known: if consent was already given, the entry is removed now;
        // otherwise the controller is built and its callback decides whether to reveal or remove
        // it.
        adPref.setVisible(false);

        if (((AppPreferencesActivity)getActivity()).hasAdsConsent()) {
            ((PreferenceCategory)findPreference("preference_category_other")).removePreference(adPref);
        }
        else {
            adConsent = new AdController(false,
                    false,
                    false,
                    null,
                    null,
                    "https://policy.example/privacy-policy/");
            // The callback runs later. If ads may be requested, the entry is shown; otherwise it
            // is removed and the category is checked for emptiness again.
            adConsent.requestConsent(getActivity(), new AdController.ConsentResultListener() {
                @Override
                public void onResult(boolean userCanRequestAds) {
                    Preference adPref = findPreference("preference_advertisement_settings");
                    if (userCanRequestAds) {
                        adPref.setVisible(true);
                    } else {
                        PreferenceGroup pcg = (PreferenceCategory) findPreference("preference_category_other");
                        pcg.removePreference(adPref);
                        hideEmptyOtherCategory();
                    }
                }

                @Override
                public void onFailure(String message) {
                    Preference adPref = findPreference("preference_advertisement_settings");
                    adPref.setVisible(true);
                }
            });

            adPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Both outcomes of the consent form are ignored here.
                    adConsent.gatherConsentAndShow(getActivity(), new AdController.AdFlowListener() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(String message) {
                        }
                    });
                    return true;
                }
            });
        }


        // Below Android Q the import entry is kept only during an active trial, and export is
        // always removed; from Q onward import is removed and export opens ExportToFolderActivity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            Preference pref_importFolder = findPreference("preference_import_folder");
            if (((AppPreferencesActivity) getActivity()).isTrialActive()) {
                pref_importFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(getActivity(), ImportFolderActivity.class);
                        startActivity(i);
                        return true;
                    }
                });
            } else {
                ((PreferenceCategory) findPreference("preference_category_other")).removePreference(pref_importFolder);
            }

            Preference pref_enableExport = findPreference("preference_export_to_folder");
            ((PreferenceCategory) findPreference("preference_category_other")).removePreference(pref_enableExport);

        }
        else
        {
            Preference pref_importFolder = findPreference("preference_import_folder");
            ((PreferenceCategory) findPreference("preference_category_other")).removePreference(pref_importFolder);

            Preference pref_enableExport = findPreference("preference_export_to_folder");
            pref_enableExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(getActivity(), ExportToFolderActivity.class);
                    startActivity(i);
                    return true;
                }
            });

        }

        // Runs after the ad and import/export removals so an empty other category is dropped; the
        // consent callback repeats the check because it can remove an entry later.
        hideEmptyOtherCategory();



        // Appearance and behavior entries go through ActivityLauncher instead of building intents
        // here.
        findPreference("preference_appearance").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActivityLauncher.openAppearanceSettings(getActivity());
                return true;
            }
        });


        findPreference("preference_behavior").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActivityLauncher.openBehaviorSettings(getActivity());
                return true;
            }
        });

    }

    @Override
    public void onDestroy() {
        // Releases the banner held by the consent controller and drops the reference before the
        // base teardown.
        if (this.adConsent != null) {
            this.adConsent.destroyBanner();
            this.adConsent = null;
        }
        super.onDestroy();
    }



    @Override
    public void onPause() {
        // Pauses the banner only when a consent controller was created.
        if (this.adConsent != null) {
            this.adConsent.pauseBanner();
        }
        super.onPause();
    }

}
