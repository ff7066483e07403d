/*
 * Stand-in for Google sign-in (a sign-in service, not rebuilt): nobody is signed in on this
 * machine, so there is no last account and no account holds any scope.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignIn {
	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return null;
	}

	/**
	 * Any account passes, whatever the scopes; the real check tests them.
	 */
	public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
		return account != null;
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}
}
