/*
 * Runs the support and upgrade screen. onResume binds the hide-icon checkbox to a shared
 * preference, wires the rate and unlock buttons, applies any stored ProState and starts one
 * UnlockStatusTask if no result has arrived yet. The task's result, stored in unlockStatus, and
 * the billing state together decide whether the sale and promotion-upgrade views appear.
 * applyState may be called while the view is missing or hidden; it then only stores the state for
 * onResume to apply.
 */
package app.notes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.base.BaseFragment;
import app.notes2.ProState;
import app.notes2.PromotionCheckTask;
import com.beldetor.library.MarketHelper;
import com.beldetor.qnotelistfree.R;
import com.beldetor.qnotelistfree.SyncAwareNotelistActivity;

public class SupportFragment extends BaseFragment {
    /**
     * The last ProState given to applyState; isPremium reads it, so it must be set before
     * isPremium runs.
     */
    private ProState billingState = null;
    /**
     * -1 means no unlock status has been received yet; onResume starts the check only while it is still
     * -1, so a result of 0 to 4 stops any further checks.
     */
    private int unlockStatus = -1;

    /**
     * Non-null only while a status check is pending.
     */
    private UnlockStatusTask statusTask = null;

    /**
     * Used once features are unlocked, so the unlock buttons show a message instead of starting a
     * purchase.
     */
    private final View.OnClickListener toastListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Toast.makeText(getActivity(), R.string.unlock_this_version, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Passes MarketHelper both a store-app URI and a web address for the same app page.
     */
    private final View.OnClickListener rateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MarketHelper.openMarketPage(getActivity(), "market://details?id=com.beldetor.qnotelistfree",
                    "https://play.google.com/store/apps/details?id=com.beldetor.qnotelistfree");
        }
    };

    /**
     * Casts the host to SyncAwareNotelistActivity; the purchase listeners require that host type.
     */
    private final View.OnClickListener proListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ((SyncAwareNotelistActivity)getActivity()).upgradeAllProFeatures();
        }
    };

    /**
     * applyState routes both unlock buttons here for users who already hold a pro subscription.
     */
    private final View.OnClickListener buyListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ((SyncAwareNotelistActivity)getActivity()).upgradeFromOldSubscription();
        }
    };

    /**
     * Any one of the three upgrade flags counts as premium.
     */
    private boolean isPremium() {
        return this.billingState.isAllProFeaturesUpgrade() ||
                this.billingState.isPromotionAllProFeatures() ||
                this.billingState.isOldSubscriptionUpgrade();
    }

    /**
     * Takes the label from a string resource, whereas setupUnlockedButton below sets the fixed
     * text "Unlocked".
     */
    private void setupUnlockButton(Button unlockButton) {
        unlockButton.setOnClickListener(this.toastListener);
        unlockButton.setText(getString(R.string.unlocked));
        unlockButton.setBackgroundResource(R.drawable.button_unlocked);
    }

    private void setupUnlockedButton(Button unlockButton) {
        unlockButton.setOnClickListener(this.toastListener);
        unlockButton.setText("Unlocked");
        unlockButton.setBackgroundResource(R.drawable.button_unlocked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.support, container, false);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Clears the field, and unlockStatus is still -1 without a result, so the next onResume
        // starts a new check.
        if (this.statusTask != null) {
            this.statusTask.cancel(true);
            this.statusTask = null;
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clearing the field here lets a newly created view start a fresh check in onResume.
        if (this.statusTask != null) {
            this.statusTask.cancel(false);
            this.statusTask = null;
        }

        super.onDestroy();
    }

    private void updateSupportViews() {
        // The sale block and the promotion upgrade button are shown only when no upgrade is held
        // and the status is 1; nothing here hides them again.
        if (!isPremium() && unlockStatus == 1) {
            View promotionView = getView().findViewById(R.id.sale_block);
            if (promotionView != null) {
                promotionView.setVisibility(View.VISIBLE);
            }
            promotionView = getView().findViewById(R.id.promotion_upgrade_button);
            if (promotionView != null) {
                promotionView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() == null) {
            // Every step below needs the view, so a missing one fails at once with a clear
            // message.
            throw new NullPointerException("getView() is null");
        }

        CheckBox hideSupportIconCheck = (CheckBox)getView().findViewById(R.id.hide_support_icon_check);
        // The listener is attached before setChecked, so restoring the stored value fires it and
        // writes the same value back.
        hideSupportIconCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("preference_hide_support_icon", isChecked);
                editor.apply();
            }
        });
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The icon is shown by default when the preference was never saved.
        boolean hideSupportIcon = preferences.getBoolean("preference_hide_support_icon", false);
        hideSupportIconCheck.setChecked(hideSupportIcon);

        Button rateButton = (Button)this.getView().findViewById(R.id.rate_button);
        if (rateButton != null) {
            rateButton.setOnClickListener(this.rateListener);
        }
        View rateBannerButton = this.getView().findViewById(R.id.rate_banner_button);
        if (rateBannerButton != null) {
            rateBannerButton.setOnClickListener(this.rateListener);
        }

        View promotionView = this.getView().findViewById(R.id.promotion_block);
        // The promotion block is hidden on every resume.
        promotionView.setVisibility(View.GONE);

        Button unlockButton = (Button)this.getView().findViewById(R.id.pro_unlock_button);
        if (unlockButton != null) {
            unlockButton.setOnClickListener(this.proListener);
        }
        View unlockBannerButton = this.getView().findViewById(R.id.pro_unlock_banner_button);
        if (unlockBannerButton != null) {
            unlockBannerButton.setOnClickListener(this.proListener);
        }
        if (this.billingState != null) {
            // Applies a state that arrived while the view was missing or hidden.
            applyState(this.billingState);
        }

        updateSupportViews();

        // Starts a check only while no result has arrived and none is running.
        if (this.unlockStatus == -1 && this.statusTask == null) {
            this.statusTask = new UnlockStatusTask(getActivity(), true, true);
            this.statusTask.execute("");
        }
    }

    /**
     * Stores the state and returns when the view is missing or hidden. Otherwise, a premium state
     * marks the unlock button as unlocked and makes both buttons show the toast, and a pro
     * subscription points both buttons at the buy listener. A promotion code of "appgratis" or
     * "appturbo2016", from either getter, marks the button "Unlocked".
     */
    public void applyState(ProState proState) {
        if (getView() == null || !isVisible()) {
            this.billingState = proState;
            return;
        }

        if (isPremium()) {
            Button unlockButton = (Button)this.getView().findViewById(R.id.pro_unlock_button);
            setupUnlockButton(unlockButton);
            // setup banner buy button to show toast
            this.getView().findViewById(R.id.pro_unlock_banner_button).setOnClickListener(this.toastListener);
        } else if (proState.isProSubscription()) {
            Button unlockButton = (Button)this.getView().findViewById(R.id.pro_unlock_button);
            unlockButton.setOnClickListener(this.buyListener);
            this.getView().findViewById(R.id.pro_unlock_banner_button).setOnClickListener(this.buyListener);
        }

        if (isPremium()) {
            Button unlockButton = (Button)this.getView().findViewById(R.id.pro_unlock_button);
            setupUnlockButton(unlockButton);
            // setup banner buy button to show toast
            this.getView().findViewById(R.id.pro_unlock_banner_button).setOnClickListener(this.toastListener);
        }
        else if (proState.getPromotionCode().equals("appgratis") || proState.getPromotion().code.equals("appgratis") ||
                proState.getPromotionCode().equals("appturbo2016") || proState.getPromotion().code.equals("appturbo2016")) {
            Button unlockButton = (Button)this.getView().findViewById(R.id.pro_unlock_button);
            setupUnlockedButton(unlockButton);
            // setup banner buy button to show toast
            this.getView().findViewById(R.id.pro_unlock_banner_button).setOnClickListener(this.toastListener);
        }
    }

    /**
     * A PromotionCheckTask whose result is sent from onPostExecute into handleResult.
     */
    private class UnlockStatusTask extends PromotionCheckTask {

        public UnlockStatusTask(Context context, Boolean isShown, boolean runEvenIfAnswereInFuture) {
            super(context, isShown, runEvenIfAnswereInFuture);
        }

        @Override
        protected void onPostExecute(Integer result) {
            this.handleResult(result);
        }

        @Override
        protected void handleResult(Integer result) {
            try {
                // Results 0 to 4 are stored and the views refreshed, unless the task was
                // cancelled. Any other value, or a cancelled task, leaves unlockStatus at -1, so
                // the next onResume retries.
                switch (result) {
                    case 0:
                        if (!isCancelled()) {
                            SupportFragment.this.unlockStatus = 0;
                            updateSupportViews();
                        }
                        break;
                    case 1:
                        if (!isCancelled()) {
                            SupportFragment.this.unlockStatus = 1;
                            updateSupportViews();
                        }
                        break;
                    case 2:
                        if (!isCancelled()) {
                            SupportFragment.this.unlockStatus = 2;
                            updateSupportViews();
                        }
                        break;
                    case 3:
                        if (!isCancelled()) {
                            SupportFragment.this.unlockStatus = 3;
                            updateSupportViews();
                        }
                        break;
                    case 4:
                        if (!isCancelled()) {
                            SupportFragment.this.unlockStatus = 4;
                            updateSupportViews();
                        }
                        break;
                }
            } finally {
                // Cleared even if the view update throws, so a later onResume is not blocked by a
                // finished task.
                SupportFragment.this.statusTask = null;
            }
            super.handleResult(result);
        }
    }
}
