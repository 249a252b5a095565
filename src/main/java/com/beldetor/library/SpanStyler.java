/*
 * Removes one kind of markup span from a character range while keeping the parts of each span that
 * lie outside it. removeStyleFromRange runs three steps in a fixed order. First,
 * collectMatchingSpans records, for each matching span that overlaps the range, fresh span objects
 * for the pieces before and after the range. Then removeMatchingSpans detaches every matching
 * overlapping span, and restoreSplitSpans attaches the recorded pieces. The pieces must be
 * computed first, because a removed span's positions can no longer be read from the text.
 */
package com.beldetor.library;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.beldetor.library.markupspans.MarkupBackgroundColorSpan;
import com.beldetor.library.markupspans.MarkupForegroundColorSpan;
import com.beldetor.library.markupspans.MarkupStyleSpan;
import com.beldetor.library.markupspans.MarkupUnderlineSpan;

import java.util.ArrayList;
import java.util.Iterator;

public class SpanStyler {

	public static enum StyleType {
		BOLD, ITALIC, UNDERLINED, FONT_COLOR, FONT_BACKGROUND_COLOR,
	}
	
	/**
	 * One leftover piece of a split span. A freshly built part has start and end 0 and no span, so
	 * it fails isValid and nothing is restored for it.
	 */
	private class SpanPart {

		SpanPart() {
			span = null;
		}
	
		public boolean isValid() {
			return (start < end) && (span != null);
		}
	
		public int start;
		public int end;
		public Object span;
	
	} /* class SpanPart */

	
	/**
	 * The pieces of one span that lie outside the removed range; either side may stay empty.
	 */
	private class SpanSplit {
		
		SpanSplit() {
			before = new SpanPart();
			after = new SpanPart();
		}
		
		public SpanPart before;
		public SpanPart after;
	
	}

	
	/**
	 * Example: a bold span over 2..10 with range 4..6 yields before 2..4 and after 6..10, each a
	 * new span of the same kind and colour. A span covering exactly the range is not recorded. One
	 * lying fully inside the range is recorded with both parts empty, so it is simply dropped.
	 */
	private ArrayList collectMatchingSpans(Spannable text, int start, int end, StyleType style) {
	
		ArrayList spanSplits = new ArrayList();
	
		Object[] spans = text.getSpans(start, end, Object.class);
	
		for (int spanIdx = 0; spanIdx < spans.length; spanIdx++) {
			Object currentSpan = spans[spanIdx];
			if (!isSpanOfStyle(currentSpan, style))
				continue;
	
			SpanSplit ss = new SpanSplit();
			boolean addThisSpan = false;
	
			int currentSpanStart = text.getSpanStart(currentSpan);
			int currentSpanEnd = text.getSpanEnd(currentSpan);
	
			if (currentSpanStart == start && currentSpanEnd == end) {
				// The span covers exactly the range, nothing of it has to be kept
			} else {
				addThisSpan = true;
	
				// Each piece needs its own new object, since a single span object can only be
				// attached at one range of a Spannable.
				if (currentSpanStart < start) {
					if (currentSpan instanceof MarkupStyleSpan) {
						ss.before.span = new MarkupStyleSpan((((MarkupStyleSpan) currentSpan).getStyle()));
					} else if (currentSpan instanceof MarkupUnderlineSpan) {
						ss.before.span = new MarkupUnderlineSpan();
					} else if (currentSpan instanceof MarkupForegroundColorSpan) {
						ss.before.span = new MarkupForegroundColorSpan(((MarkupForegroundColorSpan) currentSpan).getForegroundColor());
					} else if (currentSpan instanceof MarkupBackgroundColorSpan) {
						ss.before.span = new MarkupBackgroundColorSpan(((MarkupBackgroundColorSpan) currentSpan).getBackgroundColor());
					} else {
						ss.before.span = CharacterStyle.wrap((CharacterStyle) currentSpan);
					}
					ss.before.start = currentSpanStart;
					ss.before.end = start;
				}
	
				if (currentSpanEnd > end) {
					if (currentSpan instanceof MarkupStyleSpan) {
						ss.after.span = new MarkupStyleSpan(((MarkupStyleSpan) currentSpan).getStyle());
					} else if (currentSpan instanceof MarkupUnderlineSpan) {
						ss.after.span = new MarkupUnderlineSpan();
					} else if (currentSpan instanceof MarkupForegroundColorSpan) {
						ss.after.span = new MarkupForegroundColorSpan(((MarkupForegroundColorSpan) currentSpan).getForegroundColor());
					} else if (currentSpan instanceof MarkupBackgroundColorSpan) {
						ss.after.span = new MarkupBackgroundColorSpan(((MarkupBackgroundColorSpan) currentSpan).getBackgroundColor());
					} else {
						ss.after.span = CharacterStyle.wrap((CharacterStyle) currentSpan);
					}
					ss.after.start = end;
					ss.after.end = currentSpanEnd;
				}
	
			}
	
			if (addThisSpan)
				spanSplits.add(ss);
	
		}
	
		return spanSplits;
	}

	/**
	 * Bold and italic match only a style span whose style is exactly BOLD or ITALIC, so neither
	 * removes a BOLD_ITALIC span.
	 */
	private boolean isSpanOfStyle(Object span, StyleType style) {
		if ((style == StyleType.BOLD) && (span instanceof MarkupStyleSpan) && (((MarkupStyleSpan) span).getStyle() == Typeface.BOLD)) {
			return true;
		} else if ((style == StyleType.ITALIC) && (span instanceof MarkupStyleSpan) && (((MarkupStyleSpan) span).getStyle() == Typeface.ITALIC)) {
			return true;
		} else if ((style == StyleType.UNDERLINED) && (span instanceof MarkupUnderlineSpan)) {
			return true;
		} else if ((style == StyleType.FONT_COLOR) && (span instanceof MarkupForegroundColorSpan)) {
			return true;
		} else if ((style == StyleType.FONT_BACKGROUND_COLOR) && (span instanceof MarkupBackgroundColorSpan)) {
			return true;
		}
		return false;

	}

	
	/**
	 * Removes whole spans that overlap the range; the parts outside it come back only through
	 * restoreSplitSpans.
	 */
	private void removeMatchingSpans(Spannable text, int start, int end, StyleType style) {
	
		Object[] spans = text.getSpans(start, end, Object.class);
	
		for (int spanIdx = 0; spanIdx < spans.length; spanIdx++) {
			Object currentSpan = spans[spanIdx];
	
			if (isSpanOfStyle(currentSpan, style))
				text.removeSpan(currentSpan);
	
		}
	}

	
	private void restoreSplitSpans(Spannable text, ArrayList spanSplits) {
	
		Iterator it = spanSplits.iterator();
		while (it.hasNext()) {
			SpanSplit ss = (SpanSplit) it.next();
			if (ss.before.isValid()) {
				text.setSpan(ss.before.span, ss.before.start, ss.before.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			if (ss.after.isValid()) {
				text.setSpan(ss.after.span, ss.after.start, ss.after.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}
	}

	
	/**
	 * Afterwards no matching span covers start..end, and text outside the range keeps its styling.
	 * Restored pieces carry SPAN_EXCLUSIVE_INCLUSIVE whatever flags the original span had.
	 */
	public void removeStyleFromRange(Spannable text, int start, int end, StyleType style) {
	
		ArrayList spanSplits = collectMatchingSpans(text, start, end, style);
		removeMatchingSpans(text, start, end, style);
		restoreSplitSpans(text, spanSplits);
	
	} /* removeStyleFromRange() */

}
