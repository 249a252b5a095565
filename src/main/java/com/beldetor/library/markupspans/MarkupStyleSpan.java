/*
 * Style span that passes the given style constant unchanged to StyleSpan.
 */
package com.beldetor.library.markupspans;

import android.text.style.StyleSpan;

public class MarkupStyleSpan extends StyleSpan {

    public MarkupStyleSpan(int style){
        super(style);
    }

}
