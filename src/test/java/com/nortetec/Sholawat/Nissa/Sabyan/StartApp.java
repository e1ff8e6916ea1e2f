/*
 * Each launcher screen goes through show(). It waits on the RecyclerView's adapter, then reads the
 * screen's text views and buttons through controls() and renders its decor view into a bitmap
 * through picture(). Tapping the first row is checked through AudioService's playing and paused
 * states while the AppHost clock runs.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.StandInServer;

/**
 * The app's start in its host: starts the stand-in server, then opens each launcher activity of
 * the manifest from its launcher intent, as Android does, prints what the screen shows, saves a
 * picture of it under target/screens/ and plays its first row. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
	private AppHost host;

	@Test
	public void start() throws Exception {
		// The server serves every screen and is stopped in finally, even when a screen fails.
		StandInServer server = StandInServer.start();
		host = new AppHost();
		try {
			for (Intent intent : ScreensStartTest.launcherIntents()) {
				show(ScreensStartTest.launch(intent));
			}
		} finally {
			server.stop();
		}
	}

	private void show(Activity screen) throws Exception {
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The adapter is set and filled later, so both a missing adapter and an empty one count as
		// not ready.
		host.runUntil("the playlist's rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		System.out.println("== " + screen.getClass().getSimpleName() + ": "
				+ ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		System.out.println("Picture: " + picture(screen));
		System.out.println("Rows: " + ScreensStartTest.rowTitles(screen));
		System.out.println("Controls: " + controls(screen));

		// Child 0 is the first row laid out in the list.
		list.getChildAt(0).performClick();
		final AudioService service = host.service(AudioService.class);
		// Playback is checked on the service, not on the screen.
		host.runUntil("the first row playing", () -> service.isPlaying());
		// One second of host time passes so the time text can move before it is printed.
		host.advance(1000);
		System.out.println("After tapping the first row: " + controls(screen));
		screen.findViewById(R.id.pause).performClick();
		host.runUntil("pause", () -> service.isPaused());
	}

	private static String controls(Activity screen) {
		StringBuilder text = new StringBuilder();
		text.append("title \"").append(((TextView) screen.findViewById(R.id.track_title)).getText()).append("\", time ")
				.append(((TextView) screen.findViewById(R.id.time_current)).getText()).append(" / ")
				.append(((TextView) screen.findViewById(R.id.time_total)).getText()).append(", buttons");
		// Buttons are listed in on-screen order. A hidden one is left out, and a visible one is
		// named by its resource entry name, e.g. play.
		int[] ids = { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat };
		for (int id : ids) {
			if (screen.findViewById(id).getVisibility() == View.VISIBLE) {
				text.append(' ').append(screen.getResources().getResourceEntryName(id));
			}
		}
		return text.toString();
	}

	private static File picture(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		int width = screen.getResources().getDisplayMetrics().widthPixels;
		int height = screen.getResources().getDisplayMetrics().heightPixels;
		// The decor view is measured and laid out at exactly the display size set by the
		// w360dp-h640dp qualifier before drawing, so the picture does not depend on a pending
		// layout pass.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", screen.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality value of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		// The absolute path is printed so the picture can be found from any working directory.
		return file.getAbsoluteFile();
	}
}
