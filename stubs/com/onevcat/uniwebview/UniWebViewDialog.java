/*
 * Replacement for the UniWebView Unity plug-in (no registry serves it): a Dialog that shows a
 * WebView. goBackGround hides it and goForeGround shows it again; UniWebViewManager knows it while
 * it is open.
 */
package com.onevcat.uniwebview;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

public class UniWebViewDialog extends Dialog {
	public UniWebViewDialog(Context context) {
		super(context);
		setContentView(new WebView(context));
	}

	@Override
	public void show() {
		super.show();
		if (!UniWebViewManager.Instance().getShowingWebViewDialogs().contains(this)) {
			UniWebViewManager.Instance().getShowingWebViewDialogs().add(this);
		}
	}

	@Override
	public void dismiss() {
		UniWebViewManager.Instance().getShowingWebViewDialogs().remove(this);
		super.dismiss();
	}

	public void goBackGround() {
		hide();
	}

	public void goForeGround() {
		super.show();
	}
}
