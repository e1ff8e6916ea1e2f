/*
 * Robolectric helpers shared by the other test classes, plus a test that both launcher screens
 * open with their controls, titles, rows and receivers. launcherIntents finds the app's launcher
 * activities and launch builds one through setup. rowTitles forces a layout so row views exist,
 * and chooseRowEntry feeds a context-menu choice straight into a screen.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {

	/**
	 * Explicit intents for every activity answering MAIN/LAUNCHER in this package, in the package
	 * manager's order; PlaybackTest and PlaylistManagersTest pick screens by this order or by
	 * class name.
	 */
	static List<Intent> launcherIntents() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<Intent> intents = new ArrayList<Intent>();
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			intents.add(new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name));
		}
		return intents;
	}

	static Activity launch(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	// The user's choice of an entry in a row's context menu: its group is the action, its id the row.
	static void chooseRowEntry(Activity screen, int group, int row) {
		// The menu item's id carries the row index and its group selects the action the screen
		// takes.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	static List<String> rowTitles(Activity activity) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Measuring and laying out at 480 by 2000 pixels makes the RecyclerView bind row views;
		// only rows that fit that height are listed.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	private AppHost host;

	@Test
	public void bothScreensOpenFromTheLauncherWithTheirControls() throws Exception {
		host = new AppHost();
		List<Intent> intents = launcherIntents();
		assertEquals(2, intents.size());
		for (Intent intent : intents) {
			Activity screen = launch(intent);
			assertNotNull(screen.findViewById(R.id.play));
			assertNotNull(screen.findViewById(R.id.seekbar));
			CharSequence title = ((AppCompatActivity) screen).getSupportActionBar().getTitle();
			// Each screen must show its own title string from resources.
			int titleRes = screen instanceof Audio277424 ? R.string.Audio277424_activity_title : R.string.Audio277427_activity_title;
			assertEquals(screen.getString(titleRes), title.toString());
			if (screen instanceof Audio277424) {
				String[] titles = screen.getResources().getStringArray(R.array.Audio277424_track_titles);
				// Audio277424 shows its packaged track titles, in order, as soon as it opens.
				assertEquals(java.util.Arrays.asList(titles), rowTitles(screen));
			}
			// The screen's four receivers take this app's broadcasts only.
			int receivers = 0;
			for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
				// Counts only receivers declared inside this screen's class, so receivers from the
				// screen launched earlier in the loop are not counted.
				if (wrapper.broadcastReceiver.getClass().getEnclosingClass() == screen.getClass()) {
					assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags);
					receivers++;
				}
			}
			assertEquals(4, receivers);
		}
	}
}
