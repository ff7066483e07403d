/*
 * Stand-in for Google sign-in (a sign-in service, not rebuilt): an OAuth scope.
 */
package com.google.android.gms.common.api;

public class Scope {
	private final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}
