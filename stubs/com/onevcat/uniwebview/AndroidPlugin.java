/*
 * Replacement for the UniWebView Unity plug-in (no registry serves it): the file chooser state
 * that its web view leaves for the activity result to answer.
 */
package com.onevcat.uniwebview;

import android.net.Uri;
import android.webkit.ValueCallback;

public class AndroidPlugin {
	public static String _cameraPhotoPath;
	public static ValueCallback<Uri[]> _uploadCallback;
	public static ValueCallback<Uri> _uploadMessages;
}
