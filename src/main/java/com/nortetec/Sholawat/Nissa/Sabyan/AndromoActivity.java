/*
 * Base for the app's screens. onCreate has each subclass set its layout, then shows the action
 * bar's up arrow only when the subclass reports both a toolbar and a reachable parent.
 * onPostCreate then passes the theme's primary colour and white to onToolbarSwatchReady. Choosing
 * up finishes the screen. ParentLookup answers the parent question from the class names a screen
 * lists in getParentClassNamesArray.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: sets their layout, shows their title in the action bar and offers the
 * way up when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether one of the screen's parent classes is an activity of this app.
	 */
	public static class ParentLookup {
		/**
		 * Returns true at the first listed name, other than the screen's own class, that loads and
		 * extends Activity. Null names and names that do not load are skipped, and a null or empty
		 * array gives false.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			String[] classNames = activity.getParentClassNamesArray();
			if (classNames != null) {
				for (String className : classNames) {
					if (className != null && !className.equals(activity.getClass().getName())) {
						try {
							if (Activity.class.isAssignableFrom(Class.forName(className))) {
								return true;
							}
						} catch (ClassNotFoundException e) {
							// Not an activity of this build.
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * onCreate reads isToolbarEnabled and isParentReachable to decide the up arrow; a subclass may
	 * answer isParentReachable with ParentLookup.
	 */
	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	// Each screen sets its own layout here.
	protected abstract void setContentView();

	// Called with the toolbar's colours once they are known; WHITE (-1) means none.
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar is null under a theme without an action bar, and the up arrow is
		// then skipped.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isToolbarEnabled() && isParentReachable());
		}
	}

	// Once the screen is built, its controls take the toolbar's colour and text colour.
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), Color.WHITE);
	}

	protected void setToolbarTitle(int titleResId) {
		// Both the activity title and the bar's title are set, so the two stay the same.
		setTitle(titleResId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		}
	}

	// Not exported: broadcasts from other apps stay out of the screens' receivers. The flag exists
	// from API 33.
	protected void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	// The screens inflate their own menu first; the platform then adds what it offers.
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The up item closes this screen, which returns to the one beneath it in the back
			// stack rather than starting the parent anew.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
