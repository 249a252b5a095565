/*
 * Sends a WebView's content to the system print service as a named job, using the WebView's own
 * print adapter and default print attributes.
 */
package com.beldetor.library;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

public abstract class WebViewPrinter {

	public static void printWebView(Context context, WebView webView, String jobName) {
		PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
		printManager.print(jobName, webView.createPrintDocumentAdapter(), new PrintAttributes.Builder().build());
	}

}
