/*
 * Static helpers that give the app's display name, from a given string resource or else from the
 * manifest's application label.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
final class AppInfo {
	private AppInfo() {
	}

	static int getNameResId(Context context) {
		// labelRes is 0 when the manifest label is a literal string.
		return context.getApplicationInfo().labelRes;
	}

	// A resource id that is not set yet falls back to the manifest's label.
	static String getName(Context context, int nameResId) {
		if (nameResId > 0) {
			return context.getString(nameResId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
