/*
 * Holds a process-wide test-mode switch, on until setTestMode changes it.
 */
package com.zenbeno.unitysdk;

public class TaiyouSetting {
	private static Boolean test_mode = true;
	public static void setTestMode(boolean enable) {
		test_mode = enable;
	}

	public static boolean isTestMode() {
		return test_mode;
	}
}
