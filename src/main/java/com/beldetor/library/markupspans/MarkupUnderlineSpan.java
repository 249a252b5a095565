/*
 * Underline span subclass that adds no behavior beyond UnderlineSpan.
 */
package com.beldetor.library.markupspans;

import android.text.style.UnderlineSpan;

public class MarkupUnderlineSpan extends UnderlineSpan {
}
