/*
 * Converts dp to whole pixels, rounding by adding 0.5, so 10 dp at density 1.5 gives 15; it also
 * reports the screen width in dp.
 */
package com.beldetor.library;

import android.content.Context;

public abstract class DisplayUtils {

	public static int dpToPx(Context context, float dp) {
		return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidthDp(Context context) {
		return context.getResources().getConfiguration().screenWidthDp;
	}
}
