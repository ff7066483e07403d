/*
 * Stand-in for Google sign-in (a sign-in service, not rebuilt): reads the sign-in result that a
 * result intent carries. An intent without sign-in data gives no result.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
	/** Extra of a result intent: true when the sign-in went through. */
	public static final String EXTRA_SIGNED_IN = "googleSignInAccount";
	/** Extra of a result intent: the message of a failed sign-in. */
	public static final String EXTRA_STATUS_MESSAGE = "googleSignInStatus";

	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

	public static final class GoogleSignInApi {
		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			if (data == null) {
				return null;
			}
			if (data.getBooleanExtra(EXTRA_SIGNED_IN, false)) {
				return new GoogleSignInResult(new Status(true, null));
			}
			if (data.hasExtra(EXTRA_STATUS_MESSAGE)) {
				return new GoogleSignInResult(new Status(false, data.getStringExtra(EXTRA_STATUS_MESSAGE)));
			}
			return null;
		}
	}
}
