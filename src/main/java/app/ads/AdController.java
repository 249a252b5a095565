/*
 * Decides when to attach a banner ad and when to fetch a full-screen interstitial, gating both on
 * a consent check, a once-per-day startup countdown and counters kept in the default
 * SharedPreferences. The public entry points run consent first through checkConsentStatus or
 * requestConsent. Only on success does loadBannerIfEligible initialize the ads SDK, possibly load
 * an interstitial, and then add a banner to the given layout. SDK initialization state is static
 * and shared by every controller, while the banner, the interstitial and the paused flag belong to
 * one instance. showInterstitial records the day and the success count that throttle the next
 * interstitial load.
 */
package app.ads;

import L1.b_2;
import L1.c_2;
import L1.d_2;
import L1.e_2;
import L1.f_2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.resources.ResourceIds;

import com.PinkiePie;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AdController {

    /**
     * Moves only forward: initializeAds sets Initializing, and the SDK completion callback sets
     * InitializedComplete.
     */
    private enum InitState { NotInitialized, Initializing, InitializedComplete };
    private static InitState initState = InitState.NotInitialized;

    private boolean bannerEnabled;
    private boolean interstitialEnabled;
    private boolean matchHeight;
    /**
     * Set by pauseBanner and destroyBanner and cleared by resumeBanner; gatherConsentAndShow drops
     * any consent result that arrives while it is set.
     */
    private boolean paused;

    private String adUnitId;
    private String interstitialUnitId;
    private String privacyUrl;

    /**
     * Non-null only after onAdLoaded delivers an ad; it is cleared on dismissal and before each
     * new load, and its null check gates both showInterstitial and new loads.
     */
    private InterstitialAd interstitialAd = null;
    /**
     * Created at most once while null in loadBannerIfEligible; destroyBanner and hideBanner
     * release it so a later call can create a new banner.
     */
    private AdView bannerView = null;
    private DismissListener dismissListener = null;

    public AdController(boolean band, boolean interstitial, boolean height, String bannerId, String intId, String privUrl) {
        bannerEnabled = band;
        // Interstitials stay off without a unit id even when the flag asks for them.
        interstitialEnabled = interstitial && intId != null;
        matchHeight = height;
        adUnitId = bannerId;
        interstitialUnitId = intId;
        privacyUrl = privUrl;
        paused = false;
    }

    /**
     * Returns early on null, which createBanner never passes; otherwise sets a white background
     * before calling PinkiePie.DianePie.
     */
    private void prepareBanner(AdView banner) {
        if (banner == null) {
            return;
        }
        new AdRequest.Builder().build();
        banner.setBackgroundColor(Color.WHITE);
        PinkiePie.DianePie();
    }

    /**
     * The dismissal callback is built before any ad exists because onAdLoaded attaches it to the
     * delivered ad; on dismissal it clears the field, so a new load can pass the null check, then
     * notifies the dismiss listener.
     */
    private void loadInterstitial(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialAd = null;
                        onInterstitialDismissed();
                    }
                };
        builder.build();
        // With the field cleared, showInterstitial returns false until a new ad is delivered.
        interstitialAd = null;
        new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAdSrc) {
                PinkiePie.DianePie();
                interstitialAd = interstitialAdSrc;
                interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
            }
        };
        PinkiePie.DianePie();
    }

    /**
     * Loads a consent form through f_2; when the form's callback fires, it rereads the consent
     * status and reports success only for status 3. A load error reports the error's message. The
     * listener may be null here.
     */
    private void runConsentFlow(Activity activity, AdFlowListener listener)
    {
        try {
            // A malformed privacy URL is only printed; the consent flow runs either way.
            new URL(privacyUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        f_2.b(activity, new f_2.b_2() {
                    @Override
                    public void b(b_2 consentForm) {
                        consentForm.a(activity,  new b_2.a_2() {
                            @Override
                            public void a(e_2 formError) {
                                c_2 consentInfo = f_2.a(activity);
                                int constFlag = consentInfo.b();
                                if (listener != null) {
                                    // Status 3 means consent was obtained
                                    if (constFlag == 3) {
                                        listener.onSuccess();
                                    } else {
                                        listener.onFailure("concent status not obtained");
                                    }
                                }
                            }
                        });
                    }
                },
                new f_2.a_2() {
                    @Override
                    public void a(e_2 formError) {
                        if (listener != null) {
                            listener.onFailure(formError.a());
                        }
                    }
                }
        );
    }

    /**
     * Stores getTodayDays so that isIntervalElapsed can later measure whole days since this show.
     */
    private void saveLastShowDate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("app_interstitial_last_date", getTodayDays());
        editor.apply();
    }

    /**
     * Snapshots the current success counter so isSuccessThresholdMet measures growth since the
     * last shown interstitial.
     */
    private void saveSuccessCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("app_interstitial_last_success_count", getSuccessCount(context));
        editor.apply();
    }

    /**
     * True only on API level R and before a fixed calendar date; initializeAds then refuses to
     * start ads.
     */
    private boolean isBeforeRolloutCutoff() {
        Calendar currentDate = new GregorianCalendar();
        Calendar specifiedDate = new GregorianCalendar(2021, Calendar.JUNE, 1);
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.R && currentDate.before(specifiedDate);
    }

    /**
     * Answers at once when the stored status is 3 or 1. Otherwise it requests a fresh consent-info
     * update, rechecks both statuses, and shows the form through runConsentFlow only if
     * consentInfo.a() is true. If a() is false, the listener gets no call. The listener is called
     * without a null check, so it must be non-null.
     */
    private void checkConsentStatus(Activity activity, AdFlowListener listener) {

        d_2 params = new d_2.a_2().b(false).a();
        c_2 consentInfo = f_2.a(activity);

        // Status 3 (obtained) and 1 (not required) need no consent form
        int consentFlag = consentInfo.b();
        if (consentFlag == 3) {
            listener.onSuccess();
            return;
        }
        if (consentFlag == 1) {
            listener.onSuccess();
            return;
        }

        consentInfo.c(activity, params,
                new c_2.b_2() {
                    @Override
                    public void a() {
                        int constFlag = consentInfo.b();
                        if (constFlag == 3) {
                            listener.onSuccess();
                            return;
                        }
                        if (constFlag == 1) {
                            listener.onSuccess();
                            return;
                        }
                        if (consentInfo.a())
                            runConsentFlow(activity, listener);
                    }
                },
                new c_2.a_2() {
                    @Override
                    public void a(e_2 formError) {
                        listener.onFailure(formError.a());
                    }
                }
        );

    }

    /**
     * Reading the stage also advances the daily countdown, so the first call on a new day writes
     * preferences.
     */
    private int getStartupCountdown(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return computeStartupStage(prefs);
    }

    // Counts down once per day and maps the remaining days to a stage from 0 to 4
    private int computeStartupStage(SharedPreferences prefs)
    {
        // A missing value starts at 35; once the stored countdown is 0 or less, the stage stays 4
        // with no further writes.
        int countDown = prefs.getInt("app_startup_countdown", 35);
        if (countDown <= 0) {
            return 4;
        }
        long lastDate = prefs.getLong("app_startup_last_date", 0);
        long todayDateMs = getTodayDays();
        // Decrements at most once per calendar day. Example: on the very first call the stored
        // date is 0, which differs from today, so 35 becomes 34 and the stage is 0.
        if (lastDate != todayDateMs)
        {
            countDown --;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("app_startup_countdown", countDown);
            editor.putLong("app_startup_last_date", todayDateMs);
            editor.apply();
        }

        // Mapping: 32 and above give 0, 28–31 give 1, 15–27 give 2, and below that 3. A decrement
        // from 1 to 0 still returns 3 on that call; stage 4 starts with the next call.
        if (countDown >= 32)
            return 0;
        if (countDown >= 28)
            return 1;
        if (countDown >= 15)
            return 2;
        return 3;

    }

    /**
     * Returns null in stage 0. Otherwise it adds a new anchored adaptive AdView at wrap_content
     * size and, if matchHeight is set, raises the layout's minimum height to a dimension resource.
     * Recomputing the stage here cannot decrement twice, because today's date was already saved.
     */
    private AdView createBanner(Activity activity, ViewGroup layout) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int countDown = computeStartupStage(prefs);
        if (countDown == 0)
            return null;
        AdView banner = new AdView(activity);
        banner.setAdUnitId(adUnitId);
        banner.setAdSize(getAdaptiveBannerSize(activity));
        layout.addView(banner, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (matchHeight)
        {
            layout.setMinimumHeight(activity.getResources().getDimensionPixelSize(ResourceIds.RESOURCE_ID));
        }
        prepareBanner(banner);
        return banner;
    }

    /**
     * The flag is recorded even when no banner exists yet.
     */
    public void pauseBanner() {
        paused = true;
        if (bannerView != null) {
            bannerView.pause();
        }
    }

    public void resumeBanner() {
        paused = false;
        if (bannerView != null) {
            bannerView.resume();
        }
    }

    private void onInterstitialDismissed() {
       if (dismissListener != null) {
           dismissListener.onDismissed();
       }
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Returns false when no interstitial is loaded. Otherwise it records today and the current
     * success count, calls PinkiePie.DianePie and returns true. The field stays set until the
     * dismissal callback clears it.
     */
    public boolean showInterstitial(Activity activity) {

        if (interstitialAd != null)
        {
            saveLastShowDate(activity);
            saveSuccessCount(activity);
            PinkiePie.DianePie();
            return true;
        }
        return false;
    }

    /**
     * Width in dp is pixel width divided by density. Example: 1080 px at density 2.625 gives
     * 411.4, truncated to 411, which sizes the banner for the current orientation.
     */
    private AdSize getAdaptiveBannerSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Returns milliseconds for today's date, with the time-of-day fields taken from epoch 0 in the
     * default time zone. Every call on the same day therefore yields the same value, which is what
     * the date comparisons rely on.
     */
    private long getTodayDays() {
        Calendar instance = Calendar.getInstance();
        int day = instance.get(Calendar.DAY_OF_MONTH);
        int month = instance.get(Calendar.MONTH);
        int year = instance.get(Calendar.YEAR);
        instance.setTimeInMillis(0);
        instance.set(year, month, day);
        return instance.getTimeInMillis();
    }

    private long getSuccessCount(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("app_success_count", 0);
    }

    /**
     * The first call starts initialization and mutes app audio. It returns false unless the
     * completion callback has already run, so a later call is needed to proceed. Calls made while
     * Initializing simply return false.
     */
    private boolean initializeAds(Context context) {

        if (isBeforeRolloutCutoff()) {
            return false;
        }

        if (initState == InitState.InitializedComplete) {
            return true;
        }

        if (initState == InitState.NotInitialized) {
            initState = InitState.Initializing;
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    initState = InitState.InitializedComplete;
                }
            });
            MobileAds.setAppMuted(true);
        }

        return initState == InitState.InitializedComplete;
    }

    /**
     * Takes the absolute difference, so a clock moved backwards also counts. With no stored date
     * (0), the gap is huge and the check passes. Example: a show 3 days ago gives 259,200,000 ms,
     * which is 3 days and passes a 3-day check.
     */
    private boolean isIntervalElapsed(Context context, int days) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastDateMs = prefs.getLong("app_interstitial_last_date", 0);
        long delta = Math.abs(getTodayDays() - lastDateMs);
        int daysPassed = (int)(delta / (1000 * 60 * 60 * 24));
        return daysPassed >= days;
    }

    /**
     * Requires the success counter to differ by at least 3 from the snapshot taken at the last
     * show. Example: snapshot 5 and current 8 give true, while 7 gives false. Both counters start
     * at 0, so no interstitial loads until addSuccessCount has added 3.
     */
    private boolean isSuccessThresholdMet(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastSuccessCount = prefs.getLong("app_interstitial_last_success_count", 0);
        long successCount = getSuccessCount(context);
        long delta = Math.abs(successCount - lastSuccessCount);
        return delta >= 3;
    }

    /**
     * Nothing happens until the SDK is ready. An interstitial loads only if it is enabled, none is
     * held, the stage is at least 2, the interval rule holds and the success threshold is met. A
     * banner is created only if none exists, banners are enabled, a layout is given and the stage
     * is not 0.
     */
    private void loadBannerIfEligible(Activity activity, LinearLayout layout) {

        if (!initializeAds(activity)) {
            return;
        }

        if (interstitialEnabled) {
            if (interstitialAd == null) {
                int countDown = getStartupCountdown(activity);
                // Example: at stage 2 a show 2 days ago fails the 3-day rule, while at stage 3 the
                // same gap passes through the 1-day rule.
                if (countDown >= 2) {
                    if (isIntervalElapsed(activity, 3)
                            || (countDown >= 3 && isIntervalElapsed(activity, 1))) {
                        if (isSuccessThresholdMet(activity)) {
                            loadInterstitial(activity);
                        }
                    }
                }
            }
        }

        if (bannerView != null) {
            return;
        }

        if (bannerEnabled) {
            if (layout != null) {
                if (getStartupCountdown(activity) == 0)
                {
                    return;
                }
                bannerView = createBanner(activity, layout);
            }
        }
    }

    /**
     * A consent failure leaves the banner unloaded with no callback.
     */
    public void loadBannerWithConsent(Activity activity, LinearLayout layout, ShowCompleteListener listener) {
        checkConsentStatus(activity, new AdFlowListener() {
            @Override
            public void onSuccess() {
                loadBannerIfEligible(activity, layout);
            }

            @Override
            public void onFailure(String message) {
            }
        });
    }

    /**
     * Failure carries either the form error's message or a fixed text from runConsentFlow.
     */
    public interface AdFlowListener {
        void onSuccess();
        void onFailure(String message);
    }

    /**
     * Called after an interstitial is dismissed, once the interstitial field has been cleared.
     */
    public interface DismissListener {
        void onDismissed();
    }

    public interface ShowCompleteListener {
        void onComplete();
    }

    /**
     * Always fetches a fresh consent-info update and reports "required" for any status other than
     * 1. Errors go to onFailure. The listener must be non-null.
     */
    public void requestConsent(Activity activity, ConsentResultListener listener) {

        d_2 params = new d_2.a_2().b(false).a();
        c_2 consentInfo = f_2.a(activity);

        consentInfo.c(activity, params,
                new c_2.b_2() {
                    @Override
                    public void a() {
                        listener.onResult(consentInfo.b() != 1);
                    }
                },
                new c_2.a_2() {
                    @Override
                    public void a(e_2 formError) {
                        listener.onFailure(formError.a());
                    }
                }
        );
    }

    public interface ConsentResultListener {
        void onResult(boolean isRequired);
        void onFailure(String message);
    }

    /**
     * Also sets paused, so a pending gatherConsentAndShow result is dropped.
     */
    public void destroyBanner() {
        paused = true;
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
    }

    /**
     * If the controller is paused when the result arrives, the listener hears nothing.
     */
    public void gatherConsentAndShow(Activity activity, AdFlowListener listener) {
        requestConsent(activity, new ConsentResultListener() {
            @Override
            public void onResult(boolean isRequired) {
                if (paused) {
                    return;
                }
                if (isRequired) {
                    runConsentFlow(activity, listener);
                } else if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(String message) {
                if (listener != null) {
                    listener.onFailure(message);
                }
            }
        });
    }

    /**
     * With a null layout, nothing happens and the banner is kept.
     */
    public void hideBanner(LinearLayout layout) {
        if (bannerView == null) {
            return;
        }
        if(layout != null) {
            bannerView.setVisibility(View.GONE);
            bannerView.destroy();
            bannerView = null;
        }
    }

    /**
     * Read-modify-write of the counter that isSuccessThresholdMet compares; a negative delta
     * lowers it. Example: 2 plus 1 stores 3.
     */
    public void addSuccessCount(Context context, long delta) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long count = prefs.getLong("app_success_count", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("app_success_count", count + delta);
        editor.apply();
    }

    /**
     * onComplete fires only when consent succeeds; a failure is silent.
     */
    public void showConsentIfRequired(Activity activity, ShowCompleteListener listener) {
        checkConsentStatus(activity, new AdFlowListener() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onComplete();
                }
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

}
