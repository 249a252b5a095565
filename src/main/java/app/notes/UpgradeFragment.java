/*
 * Builds the upgrade screen, which lists the all-pro bundle and single features, each as a row
 * plus a button. It fills in prices from billing product lists and marks owned items from a
 * ProState. onStart wires each button and row to a purchase action on the hosting
 * SyncAwareNotelistActivity; applyLicense then replaces those listeners for owned items, and
 * updateViews and refreshPrices set promotion visibility and price labels. A PromotionCheckTask
 * runs while loadStatus is -1 and stores its result there, and only the value 1 changes the
 * display, as an active promotion. Prices come from skuDetailsList when it is set, otherwise from
 * purchaseList.
 */
package app.notes;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.beldetor.qnotelistfree.R;
import com.beldetor.qnotelistfree.SyncAwareNotelistActivity;

import app.base.BaseFragment;
import app.dialog.ConfirmDialog2;
import app.notes2.ProState;
import app.notes2.PromotionCheckTask;

import java.util.List;

public class UpgradeFragment extends BaseFragment {

    /**
     * Stored by applyLicense only when it is called before the view exists; hasAnyPro and
     * updateViews read this field, so it must be set before they run.
     */
    private ProState licenseState = null;

    /**
     * -1 means no result yet, and handleResult stores 0 to 4; onStart starts a new check only
     * while this is still -1.
     */
    private int loadStatus = -1;

    /**
     * Non-null only while a check is running; cleared when its result is handled or when onPause
     * or onDestroyView cancels it.
     */
    private LoadStatusTask loadTask = null;

    /**
     * Formatted prices per product. An empty string means the price is not yet known, and while
     * any of the six is empty updatePriceLabels blanks all labels.
     */
    private String priceAllPro = "";
    private String pricePromotion = "";
    private String priceRemoveAds = "";
    private String priceMarkup = "";
    private String priceWidgets = "";
    private String priceAppLock = "";

    /**
     * Attached to the rows and buttons of items already owned; a click only shows the
     * pro_purchased toast.
     */
    private final View.OnClickListener unlockedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Toast.makeText(getActivity(), R.string.pro_purchased, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Each of these listeners casts the host activity to SyncAwareNotelistActivity, so the
     * fragment must be hosted by that activity. This one starts upgradeRemoveAds from the
     * remove-ads button and row.
     */
    private final View.OnClickListener proClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            ((SyncAwareNotelistActivity) getActivity()).upgradeRemoveAds();
        }
    };

    /**
     * Attached to the markup button and row, and starts upgradeMarkup.
     */
    private final View.OnClickListener promoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            ((SyncAwareNotelistActivity) getActivity()).upgradeMarkup();
        }
    };

    /**
     * Attached to the widgets button and row, and starts upgradeWidgets.
     */
    private final View.OnClickListener removeAdsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            ((SyncAwareNotelistActivity) getActivity()).upgradeWidgets();
        }
    };

    /**
     * Attached to the app-lock button and row; it asks for confirmation first and starts
     * upgradeAppLock only on the positive answer.
     */
    private final View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ConfirmDialog2 dlg = new ConfirmDialog2().setText(R.string.upgrade_app_lock_title, R.string.upgrade_app_lock_message);
            dlg.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((SyncAwareNotelistActivity) getActivity()).upgradeAppLock();
                }
            }).showConfirmDialog(getActivity());
        }
    };

    /**
     * Attached to the all-pro button and row, and starts upgradeAllProFeatures.
     */
    private final View.OnClickListener upgradeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            ((SyncAwareNotelistActivity) getActivity()).upgradeAllProFeatures();
        }
    };

    /**
     * Used by applyLicense in place of upgradeClickListener for a paid version that owns no pro
     * purchase.
     */
    private final View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            ((SyncAwareNotelistActivity) getActivity()).upgradeFromOldSubscription();
        }
    };

    /**
     * Holds SkuDetails items; when non-null it takes precedence over purchaseList in readPrices.
     */
    private List skuDetailsList = null;

    /**
     * Iterated as ProductDetails in readPrices, and read only when skuDetailsList is null.
     */
    private List purchaseList = null;


    private class LoadStatusTask extends PromotionCheckTask {

        public LoadStatusTask(Context context, Boolean withHTTP, boolean showResultToast) {
            super(context, withHTTP, showResultToast);
        }

        @Override
        protected void handleResult(Integer result) {
            // A cancelled task skips the status update. loadTask is not cleared here because the
            // lifecycle methods that cancel the task also null it themselves.
            if (isCancelled()) {
                super.handleResult(result);
                return;
            }
            try {
                // Each case from 0 to 4 stores its value and refreshes the views. Any other result
                // leaves loadStatus unchanged, so a later onStart starts another check.
                switch (result) {
                    case 4:
                        if (!isCancelled()) {
                            UpgradeFragment.this.loadStatus = 4;
                            updateViews();
                        }
                        break;
                    case 3:
                        if (!isCancelled()) {
                            UpgradeFragment.this.loadStatus = 3;
                            updateViews();
                        }
                        break;
                    case 2:
                        if (!isCancelled()) {
                            UpgradeFragment.this.loadStatus = 2;
                            updateViews();
                        }
                        break;
                    case 1:
                        if (!isCancelled()) {
                            UpgradeFragment.this.loadStatus = 1;
                            updateViews();
                        }
                        break;
                    case 0:
                        if (!isCancelled()) {
                            UpgradeFragment.this.loadStatus = 0;
                            updateViews();
                        }
                        break;
                }
            } finally {
                // Runs even if updateViews throws, so the fragment does not keep a reference to a
                // finished task.
                UpgradeFragment.this.loadTask = null;
            }

            super.handleResult(result);
        }
    }

    /**
     * Labels the button "Unlocked" with the checked background, and clicks then only show the
     * purchased toast.
     */
    private void setUnlockedButton(Button btn) {
        btn.setOnClickListener(unlockedClickListener);
        btn.setText("Unlocked");
        btn.setBackgroundResource(R.drawable.app_action__button_checked);
    }

    private void updatePriceLabels() {
        // Prices can arrive before the view exists or after detach. They are then kept in the
        // fields and shown by a later call.
        if (getView() == null ||! isAdded())
            return;


        // get priceViews
        TextView priceAllPro = (TextView) (getView().findViewById(R.id.upgrade_price_all_pro));
        // These locals shadow the price string fields; the names prefixed with this. refer to the
        // strings.
        TextView pricePromotion = (TextView) (getView().findViewById(R.id.upgrade_price_promotion));
        TextView priceRemoveAds = (TextView) (getView().findViewById(R.id.upgrade_price_remove_ads));
        TextView priceMarkup = (TextView) (getView().findViewById(R.id.upgrade_price_markup));
        TextView priceWidgets = (TextView) (getView().findViewById(R.id.upgrade_price_widgets));
        TextView priceAppLock = (TextView) (getView().findViewById(R.id.upgrade_price_app_lock));

        // All six labels stay blank until every price is known, so a partial list never shows a
        // mix of prices.
        if (this.pricePromotion.equals("") || this.priceAllPro.equals("") || this.priceRemoveAds.equals("") ||
            this.priceMarkup.equals("") || this.priceWidgets.equals("") || this.priceAppLock.equals("")) {
            pricePromotion.setText("");
            priceAllPro.setText("");
            priceRemoveAds.setText("");
            priceMarkup.setText("");
            priceWidgets.setText("");
            priceAppLock.setText("");
        } else {
            // With a promotion active (loadStatus 1), the regular price is struck through and the
            // promotion price gets the asterisk; for example, all-pro "4.99" and promotion "2.99"
            // show as a struck "4.99" and "2.99 *". Otherwise the promotion label shows the
            // regular all-pro price and the all-pro label is empty.
            if (this.loadStatus == 1) {
                priceAllPro.setText(this.priceAllPro);
                priceAllPro.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                pricePromotion.setText(this.pricePromotion + " *");
            } else {
                priceAllPro.setText("");
                pricePromotion.setText(this.priceAllPro + " *");
            }
            priceRemoveAds.setText(this.priceRemoveAds + " *");
            priceMarkup.setText(this.priceMarkup + " *");
            priceWidgets.setText(this.priceWidgets + " *");
            priceAppLock.setText(this.priceAppLock + " *");
        }

    }

    /**
     * Needs a view and a set licenseState, because hasAnyPro reads that field. Visibility changes
     * only when nothing pro is owned and a promotion is active: the promotion row and loading
     * indicator are shown and all option rows are hidden. Price labels are refreshed in every
     * case.
     */
    private void updateViews() {

        // a promotion is available: show the promotion row and the loading indicator
        if (! hasAnyPro() && loadStatus == 1) {
            getView().findViewById(R.id.upgrade_promotion_all_pro).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.upgrade_loading).setVisibility(View.VISIBLE);
            hideOptionViews();
        }

        updatePriceLabels();
    }

    private void refreshPrices() {
        // Either list is enough to read prices. With neither, the two all-pro strings are cleared,
        // so updatePriceLabels blanks every label.
        if (skuDetailsList != null || purchaseList != null) {
            readPrices();
        } else {
            pricePromotion = "";
            priceAllPro = "";
            updatePriceLabels();
        }
    }

    /**
     * Hides all six option rows and leaves the promotion row and the buttons as they are.
     */
    private void hideOptionViews() {
        getView().findViewById(R.id.upgrade_all_pro).setVisibility(View.GONE);
        getView().findViewById(R.id.upgrade_remove_ads).setVisibility(View.GONE);
        getView().findViewById(R.id.upgrade_sync).setVisibility(View.GONE);
        getView().findViewById(R.id.upgrade_markup).setVisibility(View.GONE);
        getView().findViewById(R.id.upgrade_widgets).setVisibility(View.GONE);
        getView().findViewById(R.id.upgrade_app_lock).setVisibility(View.GONE);
    }

    /**
     * True when the all-pro bundle, its promotional variant or the pro upgrade is owned; it reads
     * the licenseState field, not any argument.
     */
    private boolean hasAnyPro() {
        return licenseState.isAllProPurchased() || licenseState.isPromotionAllProPurchased() || licenseState.isProUpgradePurchased();
    }

    private void readPrices() {

        // Only one source is read, and product ids are matched exactly. A product absent from the
        // list keeps its previous price, which starts as empty and so keeps all labels blank.
        if (this.skuDetailsList != null) {
            for (SkuDetails skuDetails : (Iterable<SkuDetails>) this.skuDetailsList) {

                if (skuDetails.getSku().equals("upgrade_all_pro_features")) {
                    priceAllPro = skuDetails.getPrice();
                }
                if (skuDetails.getSku().equals("upgrade_promotion_all_pro_features")) {
                    pricePromotion = skuDetails.getPrice();
                }
                if (skuDetails.getSku().equals("upgrade_remove_ads")) {
                    priceRemoveAds = skuDetails.getPrice();
                }
                if (skuDetails.getSku().equals("upgrade_markup")) {
                    priceMarkup = skuDetails.getPrice();
                }
                if (skuDetails.getSku().equals("upgrade_widgets")) {
                    priceWidgets = skuDetails.getPrice();
                }
                if (skuDetails.getSku().equals("upgrade_app_lock")) {
                    priceAppLock = skuDetails.getPrice();
                }
            }
        } else if (this.purchaseList != null) {
            // For each matched product id, the formatted price is taken from its one-time purchase
            // offer details.
            for (com.android.billingclient.api.ProductDetails purchase : (Iterable<com.android.billingclient.api.ProductDetails>) this.purchaseList) {

                if (purchase.getProductId().equals("upgrade_all_pro_features")) {
                    priceAllPro = purchase.getOneTimePurchaseOfferDetails().getFormattedPrice();
                }
                if (purchase.getProductId().equals("upgrade_promotion_all_pro_features")) {
                    pricePromotion = purchase.getOneTimePurchaseOfferDetails().getFormattedPrice();
                }
                if (purchase.getProductId().equals("upgrade_remove_ads")) {
                    priceRemoveAds = purchase.getOneTimePurchaseOfferDetails().getFormattedPrice();
                }
                if (purchase.getProductId().equals("upgrade_markup")) {
                    priceMarkup = purchase.getOneTimePurchaseOfferDetails().getFormattedPrice();
                }
                if (purchase.getProductId().equals("upgrade_widgets")) {
                    priceWidgets = purchase.getOneTimePurchaseOfferDetails().getFormattedPrice();
                }
                if (purchase.getProductId().equals("upgrade_app_lock")) {
                    priceAppLock = purchase.getOneTimePurchaseOfferDetails().getFormattedPrice();
                }
            }
        }

        updatePriceLabels();
    }

    /**
     * Same click behavior and background as setUnlockedButton, but with the buy string as the
     * label.
     */
    private void setBuyButton(Button btn) {
        btn.setOnClickListener(unlockedClickListener);
        btn.setText(getString(R.string.buy));
        btn.setBackgroundResource(R.drawable.app_action__button_checked);
    }

    /**
     * Replaces the list and re-reads prices; passing null falls back to purchaseList if that is
     * set.
     */
    public void setSkuDetails(List skuDetails) {
        this.skuDetailsList = skuDetails;
        refreshPrices();
    }

    /**
     * Has no effect on prices while skuDetailsList is non-null.
     */
    public void setPurchases(List purchases) {
        this.purchaseList = purchases;
        refreshPrices();
    }

    /**
     * Without a view, the state is only stored, and onStart applies it later. With a view, the
     * argument is not stored, and hasAnyPro reads the stored field instead. The steps run in
     * order, and later ones override earlier ones: the promotion row, the all-pro row, each single
     * feature, and finally a blanket pass for pro owners.
     */
    public void applyLicense(ProState licenseState) {
        if (getView() == null || !isAdded()) {
            this.licenseState = licenseState;
            return;
        }

        // hide promotion loading
        getView().findViewById(R.id.upgrade_loading).setVisibility(View.GONE);

        // check: paid version
        if (licenseState.isPaidVersion() && ! licenseState.isProUpgradePurchased())
            getView().findViewById(R.id.upgrade_promotion_all_pro).setVisibility(View.VISIBLE);
        else
            getView().findViewById(R.id.upgrade_promotion_all_pro).setVisibility(View.GONE);

        // check: pro purchased
        if (hasAnyPro()) {

            // set buy buttons
            setBuyButton((Button) getView().findViewById(R.id.upgrade_button_upgrade));

            // set list row actions
            getView().findViewById(R.id.upgrade_upgrade).setOnClickListener(unlockedClickListener);

            // hide prices
            getView().findViewById(R.id.upgrade_price_all_pro).setVisibility(View.INVISIBLE);
            // The prices are made invisible rather than gone, so the rows keep their layout space.
            getView().findViewById(R.id.upgrade_price_promotion).setVisibility(View.INVISIBLE);

            // hide optionViews
            hideOptionViews();
        } else {

            // check: paid version
            if (licenseState.isPaidVersion()) {
                ((Button) getView().findViewById(R.id.upgrade_button_upgrade)).setOnClickListener(buyClickListener);
                // For a paid version without any pro purchase, the all-pro button and row both go
                // to buyClickListener, and the single-feature rows are hidden.
                getView().findViewById(R.id.upgrade_upgrade).setOnClickListener(buyClickListener);
                getView().findViewById(R.id.upgrade_price_all_pro).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.upgrade_price_promotion).setVisibility(View.INVISIBLE);
                hideOptionViews();
            }
        }

        // check: remove ads purchased
        if (licenseState.isRemoveAdsPurchased() || licenseState.isRemoveAdsIncluded() || licenseState.isRemoveAdsUnlocked()) {

            Button button = (Button) getView().findViewById(R.id.upgrade_button_remove_ads);

            // Remove ads that is purchased or included gets the buy-labelled button; only the
            // unlocked-only case gets "Unlocked". Both paths point clicks at the purchased toast.
            if (!licenseState.isRemoveAdsPurchased() && !licenseState.isRemoveAdsIncluded()) {
                setUnlockedButton(button);
            } else {
                setBuyButton(button);
            }

            // hide prices
            View view = getView().findViewById(R.id.upgrade_remove_ads);
            getView().findViewById(R.id.upgrade_price_remove_ads).setVisibility(View.INVISIBLE);
            view.setOnClickListener(unlockedClickListener);
        }

        // check: markup license purchased
        if (licenseState.isMarkupPurchased() || licenseState.isMarkupUnlocked()) {

            Button button = (Button) getView().findViewById(R.id.upgrade_button_markup);

            // A purchased markup license gets the buy label, and a license that is only unlocked
            // gets "Unlocked"; either way, clicks show the purchased toast.
            if (licenseState.isMarkupPurchased()) {
                setBuyButton(button);
            } else {
                setUnlockedButton(button);
            }

            // hide prices
            View view = getView().findViewById(R.id.upgrade_markup);
            getView().findViewById(R.id.upgrade_price_markup).setVisibility(View.INVISIBLE);
            view.setOnClickListener(unlockedClickListener);
        }

        // check: sync license purchased
        if (licenseState.isSyncPurchased()) {

            Button button = (Button) getView().findViewById(R.id.upgrade_button_drive);

            if (licenseState.isSyncPurchased()) {
                setBuyButton(button);
            } else {
                setUnlockedButton(button);
            }

            // hide prices
            View view = getView().findViewById(R.id.upgrade_sync);
            getView().findViewById(R.id.upgrade_price_drive).setVisibility(View.INVISIBLE);
            view.setOnClickListener(unlockedClickListener);
        } else {
            // Unlike the other features, a sync row is hidden entirely when it has not been
            // purchased.
            getView().findViewById(R.id.upgrade_sync).setVisibility(View.GONE);
        }

        // check: widget license purchased
        if (licenseState.isWidgetsPurchased() || licenseState.isWidgetsUnlocked()) {

            Button button = (Button) getView().findViewById(R.id.upgrade_button_widgets);

            if (licenseState.isWidgetsPurchased()) {
                setBuyButton(button);
            } else {
                setUnlockedButton(button);
            }

            // hide prices
            View view = getView().findViewById(R.id.upgrade_widgets);
            getView().findViewById(R.id.upgrade_price_widgets).setVisibility(View.INVISIBLE);
            view.setOnClickListener(unlockedClickListener);
        }

        // check: app lock license purchased
        if (licenseState.isAppLockPurchased() || licenseState.isAppLockUnlocked()) {

            Button button = (Button) getView().findViewById(R.id.upgrade_button_app_lock);

            if (licenseState.isAppLockPurchased()) {
                setBuyButton(button);
            } else {
                setUnlockedButton(button);
            }

            // hide prices
            View view = getView().findViewById(R.id.upgrade_app_lock);
            getView().findViewById(R.id.upgrade_price_app_lock).setVisibility(View.INVISIBLE);
            view.setOnClickListener(unlockedClickListener);
        }

        // Runs after the per-feature steps, so for pro owners every row and the all-pro button end
        // on the purchased toast and all single-feature buttons are removed, whatever the earlier
        // steps set.
        if (hasAnyPro()) {
            // set buy buttons
            setBuyButton((Button) getView().findViewById(R.id.upgrade_button_upgrade));

            // set list row actions
            getView().findViewById(R.id.upgrade_upgrade).setOnClickListener(unlockedClickListener);
            getView().findViewById(R.id.upgrade_remove_ads).setOnClickListener(unlockedClickListener);
            getView().findViewById(R.id.upgrade_sync).setOnClickListener(unlockedClickListener);
            getView().findViewById(R.id.upgrade_markup).setOnClickListener(unlockedClickListener);
            getView().findViewById(R.id.upgrade_widgets).setOnClickListener(unlockedClickListener);
            getView().findViewById(R.id.upgrade_app_lock).setOnClickListener(unlockedClickListener);

            // hide purchase buttons
            getView().findViewById(R.id.upgrade_button_remove_ads).setVisibility(View.GONE);
            getView().findViewById(R.id.upgrade_button_markup).setVisibility(View.GONE);
            getView().findViewById(R.id.upgrade_button_widgets).setVisibility(View.GONE);
            getView().findViewById(R.id.upgrade_button_app_lock).setVisibility(View.GONE);
            getView().findViewById(R.id.upgrade_button_drive).setVisibility(View.GONE);
        } else if (licenseState.getPromotionCode().equals("appgratis") || licenseState.getPromotion().code.equals("appgratis")                        // promotion code appgratis was used
            || licenseState.getPromotionCode().equals("appturbo2016") || licenseState.getPromotion().code.equals("appturbo2016")) {              // promotion code appturbo2016 was used
            // With either of the two listed promotion codes, read from the code getter or the
            // promotion object, the all-pro button and row show the unlocked state. Both getters
            // must return non-null for these checks.
            setUnlockedButton((Button) getView().findViewById(R.id.upgrade_button_upgrade));
            getView().findViewById(R.id.upgrade_upgrade).setOnClickListener(unlockedClickListener);
        }
     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upgrade, container, false);
    }

    @Override
    public void onDestroyView() {

        // A task cancelled here skips its status update in handleResult.
        if (this.loadTask != null) {
            this.loadTask.cancel(false);
            this.loadTask = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {

        // Also cancelled on pause, so a check does not outlive the visible screen. If no result
        // arrived, loadStatus is still -1 and the next onStart starts a fresh check.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        Button button;
        View buttonView;
        // Purchase listeners are attached on every start, before applyLicense replaces them with
        // unlockedClickListener for owned items. Running applyLicense first would let these
        // overwrite the owned state.
        button = (Button) getView().findViewById(R.id.upgrade_button_remove_ads);
        if (button != null) {
                button.setOnClickListener(proClickListener);
        }
        buttonView = getView().findViewById(R.id.upgrade_remove_ads);
        if (buttonView != null) {
            buttonView.setOnClickListener(proClickListener);
        }
        button = (Button) getView().findViewById(R.id.upgrade_button_markup);
        if (button != null) {
            button.setOnClickListener(promoClickListener);
        }
        buttonView = getView().findViewById(R.id.upgrade_markup);
        if (buttonView != null) {
            buttonView.setOnClickListener(promoClickListener);
        }
        button = (Button) getView().findViewById(R.id.upgrade_button_widgets);
        if (button != null) {
            button.setOnClickListener(removeAdsClickListener);
        }
        buttonView = getView().findViewById(R.id.upgrade_widgets);
        if (buttonView != null) {
            buttonView.setOnClickListener(removeAdsClickListener);
        }
        button = (Button) getView().findViewById(R.id.upgrade_button_app_lock);
        if (button != null) {
            button.setOnClickListener(restoreClickListener);
        }
        buttonView = getView().findViewById(R.id.upgrade_app_lock);
        if (buttonView != null) {
            buttonView.setOnClickListener(restoreClickListener);
        }
        button = (Button) getView().findViewById(R.id.upgrade_button_upgrade);
        if (button != null) {
            button.setOnClickListener(upgradeClickListener);
        }
        buttonView = getView().findViewById(R.id.upgrade_upgrade);
        if (buttonView != null) {
            buttonView.setOnClickListener(upgradeClickListener);
        }

        // change texts according to saved purchase data
        if (this.licenseState != null) {
            // Applies the state that was saved while the view did not exist, now that the view is
            // present.
            applyLicense(this.licenseState);
        }
        updateViews();

        // show loading of promotions
        if (this.loadStatus == -1 && this.loadTask == null) {
            // Passes true for both withHTTP and showResultToast; the check starts only when no
            // result is stored and no task is running.
            this.loadTask = new LoadStatusTask(getActivity(), true, true);
            this.loadTask.execute("");
        }

        // refresh prices when fragment starts
        refreshPrices();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
