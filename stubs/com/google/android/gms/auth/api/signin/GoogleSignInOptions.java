/*
 * Stand-in for Google sign-in (a sign-in service, not rebuilt): the options of a games sign-in.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
			new GoogleSignInOptions(new Scope("https://www.googleapis.com/auth/games_lite"));

	private final Scope[] scopes;

	private GoogleSignInOptions(Scope... scopes) {
		this.scopes = scopes;
	}

	public Scope[] getScopeArray() {
		return scopes.clone();
	}
}
