/*
 * Stand-in for aSmack's SmackAndroid, which the served Smack 4.0.7 lacks: init(Context) starts
 * Smack once per process (loads its configuration and runs its start-up classes) before the app
 * opens a connection.
 */
package org.jivesoftware.smack;

import android.content.Context;

public final class SmackAndroid {

	private static SmackAndroid instance;

	private SmackAndroid() {
		SmackConfiguration.getVersion();
	}

	public static synchronized SmackAndroid init(Context context) {
		if (instance == null) {
			instance = new SmackAndroid();
		}
		return instance;
	}
}
