package com.drarinor.idnew.resources;

public final class R {

	public static final class string {
		public static final int app_name = 2131558427;
		private string() {
		}
	}

	private R() {
	}

}
