/*
 * Foreground color span that hands the given color straight to ForegroundColorSpan.
 */
package com.beldetor.library.markupspans;

import android.text.style.ForegroundColorSpan;

public class MarkupForegroundColorSpan extends ForegroundColorSpan {

    public MarkupForegroundColorSpan (int color) {
        super(color);
    }

}
