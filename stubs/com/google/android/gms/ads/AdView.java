// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK, not served by Maven Central):
// an empty view that loads and shows no ad, and so takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * Not kept, so a second call passes where the SDK throws.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
