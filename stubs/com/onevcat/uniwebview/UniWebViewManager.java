/*
 * Replacement for the UniWebView Unity plug-in (no registry serves it): the list of web view
 * dialogs now open.
 */
package com.onevcat.uniwebview;

import java.util.ArrayList;

public class UniWebViewManager {
	private static UniWebViewManager instance;
	private final ArrayList<UniWebViewDialog> showingDialogs = new ArrayList<UniWebViewDialog>();

	public static UniWebViewManager Instance() {
		if (instance == null) {
			instance = new UniWebViewManager();
		}
		return instance;
	}

	public ArrayList<UniWebViewDialog> getShowingWebViewDialogs() {
		return showingDialogs;
	}
}
