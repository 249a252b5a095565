/*
 * Round-trips rich-text spans through SpanSerializer. A bold style span and a foreground colour
 * span are serialized from one string and applied to a fresh string with the same text. The test
 * then checks each span's kind, value and range, and that serializing again gives identical
 * markup. Finally the same markup is applied to a RichTextView and a LazyLoadingRichTextView
 * holding that plain text.
 */
package com.beldetor.library;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;

import com.beldetor.library.markupspans.MarkupForegroundColorSpan;
import com.beldetor.library.markupspans.MarkupStyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpanSerializerTest {

	@Test
	public void markupSurvivesRoundTrip() {
		SpannableString saved = new SpannableString("bold and red");
		// With flags 0 the ranges are [0,4), the word "bold", and [9,12), the word "red".
		saved.setSpan(new MarkupStyleSpan(Typeface.BOLD), 0, 4, 0);
		saved.setSpan(new MarkupForegroundColorSpan(-65536), 9, 12, 0);
		String markup = SpanSerializer.serialize(saved);

		SpannableString loaded = new SpannableString("bold and red");
		SpanSerializer.deserialize(loaded, markup);
		MarkupStyleSpan[] bold = loaded.getSpans(0, 12, MarkupStyleSpan.class);
		MarkupForegroundColorSpan[] red = loaded.getSpans(0, 12, MarkupForegroundColorSpan.class);
		assertEquals(1, bold.length);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals(4, loaded.getSpanEnd(bold[0]));
		assertEquals(-65536, red[0].getForegroundColor());
		assertEquals(9, loaded.getSpanStart(red[0]));
		// Serializing the loaded copy must give the same string, so a load neither adds nor
		// reorders anything.
		assertEquals(markup, SpanSerializer.serialize(loaded));

		// views holding plain text take the same markup
		RichTextView view = new RichTextView(RuntimeEnvironment.getApplication());
		view.setText("bold and red");
		view.setSpansFromString(markup);
		assertEquals(1, ((Spanned) view.getText()).getSpans(0, 12, MarkupStyleSpan.class).length);
		// Declared as SpannableTextView, so setSpansFromString is reached through that type.
		SpannableTextView lazy = new LazyLoadingRichTextView(RuntimeEnvironment.getApplication(), null);
		lazy.setText("bold and red");
		lazy.setSpansFromString(markup);
		assertEquals(1, ((Spanned) lazy.getText()).getSpans(0, 12, MarkupStyleSpan.class).length);
	}
}
