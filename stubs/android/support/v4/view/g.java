package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Stand-in for the support library's MenuItemCompat under its shrunken name (the served AARs do
 * not hold it): b shows a menu item's progress as an indeterminate ProgressBar action view,
 * a ends it.
 */
public final class g {
	private g() {
	}

	public static void b(MenuItem item) {
		// MenuItem hands out no Context; a view inflated by the item itself carries the menu's.
		View probe = item.setActionView(android.R.layout.simple_list_item_1).getActionView();
		ProgressBar bar = new ProgressBar(probe.getContext());
		bar.setIndeterminate(true);
		item.setActionView(bar);
	}

	public static void a(MenuItem item) {
		item.setActionView((View) null);
	}
}
