package com.beldetor.qnotelistfree;

import app.notes.UpgradeFragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beldetor.library.ColorResolver;
import com.beldetor.library.FontHelper;

import java.util.List;

public class ProSubscriptionActivity extends SyncAwareNotelistActivity  {

	@Override
	protected CharSequence getTitleText() {
		return "";
	}

	@Override
	protected int getPrimaryColor() {
		return Color.parseColor("#5e883e");
	}

	@Override
	protected int getStatusBarColor() {
		return ColorResolver.getDarkerColor(Color.parseColor("#5e883e"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fonts are reapplied on every resume so a changed font setting takes effect.
		View root = getWindow().getDecorView();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any stored font value other than "light" selects the non-light typeface.
        boolean defaultFontIsLight =  prefs.getString("preference_default_font", "light").equals("light");
        FontHelper.applyTypeface(this, (ViewGroup) root, defaultFontIsLight);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showSubscriptionFragment();
	}

    private void showSubscriptionFragment() {
        UpgradeFragment fragment = new UpgradeFragment();
        fragment.applyLicense(getPrefs());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.proSubscription, fragment).commit();
    }

    @Override
	protected void setupMessageView() {
		super.setupMessageView();
		// The content view is set after super, replacing any layout that super set.
		setContentView(R.layout.activity_prosubscription);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void updateUi() {
        super.updateUi();
        // The fragment may not be attached yet, so each purchase callback checks for null.
        UpgradeFragment upgradeFragment = (UpgradeFragment) getSupportFragmentManager().findFragmentById(R.id.proSubscription);
        if (upgradeFragment != null) {
            upgradeFragment.applyLicense(getPrefs());
        }
    }

    @Override
    protected void onSkuDetailsLoaded(List skuDetails) {
        super.onSkuDetailsLoaded(skuDetails);
        UpgradeFragment upgradeFragment = (UpgradeFragment) getSupportFragmentManager().findFragmentById(R.id.proSubscription);
        if (upgradeFragment != null) {
            upgradeFragment.setSkuDetails(skuDetails);
        }
    }

    @Override
    protected void onProductDetailsLoaded(List purchases) {
        super.onProductDetailsLoaded(purchases);
        UpgradeFragment upgradeFragment = (UpgradeFragment) getSupportFragmentManager().findFragmentById(R.id.proSubscription);
        if (upgradeFragment != null) {
            upgradeFragment.setPurchases(purchases);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
