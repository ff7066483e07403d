/*
 * Stand-in for Google Play services' tasks (part of the sign-in service, not rebuilt): a task that
 * has already completed; a listener added with an activity runs on that activity's UI thread.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
	private final boolean successful;

	public Task(boolean successful) {
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public Task<T> addOnCompleteListener(Activity activity, final OnCompleteListener<T> listener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}
}
