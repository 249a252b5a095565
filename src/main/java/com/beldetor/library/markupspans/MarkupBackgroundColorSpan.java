/*
 * Background color span that hands the given color straight to BackgroundColorSpan.
 */
package com.beldetor.library.markupspans;

import android.text.style.BackgroundColorSpan;

public class MarkupBackgroundColorSpan extends BackgroundColorSpan {

    public MarkupBackgroundColorSpan (int color) {
        super(color);
    }

}
