/*
 * Stand-in for Google sign-in (a sign-in service, not rebuilt): the outcome of a sign-in.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
	private final Status status;

	public GoogleSignInResult(Status status) {
		this.status = status;
	}

	public boolean isSuccess() {
		return status.isSuccess();
	}

	public Status getStatus() {
		return status;
	}
}
