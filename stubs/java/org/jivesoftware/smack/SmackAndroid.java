/*
 * Stand-in for aSmack's SmackAndroid, which the served Smack 4.0.7 lacks: init(Context) starts
 * Smack once per process (loads its configuration and runs its start-up classes) before the app
 * opens a connection. A device has no window for Smack's Swing debugger: as on Android, the
 * debugger that a connection with debugging enabled gets writes to the log (here the console).
 */
package org.jivesoftware.smack;

import android.content.Context;

public final class SmackAndroid {

	private static SmackAndroid instance;

	private SmackAndroid() {
		if (System.getProperty("smack.debuggerClass") == null) {
			System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
		}
		SmackConfiguration.getVersion();
	}

	/**
	 * The context is ignored here; aSmack's init uses it.
	 */
	public static synchronized SmackAndroid init(Context context) {
		if (instance == null) {
			instance = new SmackAndroid();
		}
		return instance;
	}
}
