/*
 * Converts the markup spans on a Spannable to a text form and back. serialize asks describeSpan
 * for one entry per span and joins the non-empty entries with newlines. deserialize splits the
 * string on newlines and hands each entry to applySpanString, which rebuilds the span. An entry is
 * a type letter followed by start:end, and colour entries add :color, so bold over 0..5 plus a
 * foreground colour 255 over 2..7 give "B0:5\nF2:7:255".
 */
package com.beldetor.library;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.CharacterStyle;

import com.beldetor.library.markupspans.MarkupBackgroundColorSpan;
import com.beldetor.library.markupspans.MarkupForegroundColorSpan;
import com.beldetor.library.markupspans.MarkupStyleSpan;
import com.beldetor.library.markupspans.MarkupUnderlineSpan;

public abstract class SpanSerializer {
	
	private static void applySpanString(Spannable text, String spanString) {

		if (spanString.equals(""))
			return;
		
		CharacterStyle styleSpan = null;
		// For "F2:7:255" the letter is dropped and params becomes [2, 7, 255]; fields are not
		// checked, so a non-numeric field makes Integer.parseInt throw NumberFormatException.
		String[] params = spanString.substring(1).split(":");
		
		// An unknown letter leaves styleSpan null, and the entry adds nothing.
		switch(spanString.charAt(0)) {
		case 'B':
			styleSpan = new MarkupStyleSpan(android.graphics.Typeface.BOLD);
			break;
		case 'I':
			styleSpan = new MarkupStyleSpan(android.graphics.Typeface.ITALIC);
			break;
		case 'U':
			styleSpan = new MarkupUnderlineSpan();
			break;
		case 'F':
			styleSpan = new MarkupForegroundColorSpan(Integer.parseInt(params[2]));
			break;
		case 'C':
			styleSpan = new MarkupBackgroundColorSpan(Integer.parseInt(params[2]));
			break;
		}
		// Rebuilt spans use SPAN_EXCLUSIVE_INCLUSIVE, the flag the editor uses, so text typed at
		// the end of a restored span extends it.
		if (styleSpan != null)
			text.setSpan(styleSpan, Integer.parseInt(params[0]), Integer.parseInt(params[1]), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

	}
	
	private static String describeSpan(Spannable text, Object span) {

		int start = text.getSpanStart(span);
		int end = text.getSpanEnd(span);
		// Zero-length spans are not saved.
		if (end == start)
			return "";

		if (span instanceof MarkupStyleSpan) {
			MarkupStyleSpan styleSpan = (MarkupStyleSpan) span;
			if (styleSpan.getStyle() == Typeface.BOLD) {
				return "B" + String.valueOf(start) + ":" + String.valueOf(end);
			} else if (styleSpan.getStyle() == Typeface.ITALIC) {
				return "I" + String.valueOf(start) + ":" + String.valueOf(end);
			} else if (styleSpan.getStyle() == Typeface.BOLD_ITALIC) {
				// A combined bold-italic span is written as two entries, so it comes back as
				// separate bold and italic spans.
				return "B" + String.valueOf(start) + ":" + String.valueOf(end) + "\n" + "I" + String.valueOf(start) + ":" + String.valueOf(end);
			}
		} else if (span instanceof MarkupUnderlineSpan) {
			return "U" + String.valueOf(start) + ":" + String.valueOf(end);
		} else if (span instanceof MarkupForegroundColorSpan) {
			return "F" + String.valueOf(start) + ":" + String.valueOf(end) + ":" + String.valueOf(((MarkupForegroundColorSpan) span).getForegroundColor());
		} else if (span instanceof MarkupBackgroundColorSpan) {
			return "C" + String.valueOf(start) + ":" + String.valueOf(end) + ":" + String.valueOf(((MarkupBackgroundColorSpan) span).getBackgroundColor());
		}

		// Any other span type or style value produces no entry, so spans of other kinds are left
		// out of the string.
		return "";

	}
	
	public static String serialize(Spannable text) {

		Object[] spans = text.getSpans(0, text.length(), Object.class);

		String spanString = "";
		for (int idx = 0; idx < spans.length; idx++) {
			String newPart = describeSpan(text, spans[idx]);
			if (newPart.equals(""))
				continue;

			if (!spanString.equals(""))
				spanString +="\n";
			spanString += newPart;
		}

		return spanString;
	}
	
	public static void deserialize(Spannable text, String spanString) {
		
		// An empty string means no spans. Spans already on the text are kept, because entries only
		// add spans.
		if (spanString.equals(""))
			return;
		
		String[] spanStringArray = spanString.split("\n");
		for (int i = 0; i < spanStringArray.length; i++) {
			applySpanString(text, spanStringArray[i]);
		}
	}

}
