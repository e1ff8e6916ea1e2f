package com.nortetec.Sholawat.Nissa.Sabyan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service: shows no ad and makes no network call, so the ad
 * container stays empty.
 */
public final class ContentAds {
	private ContentAds() {
	}

	public static void attach(Activity activity, LinearLayout container) {
	}

	public static void refresh() {
	}
}
