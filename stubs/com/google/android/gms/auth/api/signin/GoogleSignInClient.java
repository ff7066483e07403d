/*
 * Stand-in for Google sign-in (a sign-in service, not rebuilt): silent sign-in fails because
 * nobody is signed in; the sign-in screen is an intent that a real device would answer; sign-out
 * completes.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

	private final Activity activity;

	GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
		this.activity = activity;
	}

	public Task<GoogleSignInAccount> silentSignIn() {
		return new Task<GoogleSignInAccount>(false);
	}

	public Intent getSignInIntent() {
		return new Intent(ACTION_SIGN_IN).setPackage(activity.getPackageName());
	}

	public Task<Void> signOut() {
		return new Task<Void>(true);
	}
}
