/*
 * Keeps one instance per service class, created on first request, and serves both bindings and
 * start commands from it, so a test sees the same service the app talks to. The constructor
 * registers the bindings the app uses. deliverStartedServices drains started intents into
 * onStartCommand. runUntil and advance interleave that draining with running the main looper,
 * since work on either side can give the other more to do.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: it runs each service the app starts or
 * binds as one live instance, hands started intents to it, gives the media player its media
 * info, mounts external storage, and lets the main thread and background work run.
 */
final class AppHost {
	/** Every track plays this long under the host, in milliseconds. */
	static final int TRACK_MILLIS = 3000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private int startId;

	AppHost() {
		// Every data source reports a 3000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		bindable(AudioService.class, "com.nortetec.Sholawat.Nissa.Sabyan.audio.action.START");
		// Asks the live service for its play action, so a binding made with that action also
		// reaches this same instance.
		bindable(AudioService.class, service(AudioService.class).getPlayAction());
		bindable(AudioCacheService.class, "com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.action.START");
	}

	// A bound service answers with its own binder, as on a device.
	private void bindable(Class<? extends Service> type, String action) {
		Intent intent = new Intent(action, null, app, type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
				service(type).onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	// Hands every intent the app has started to its service.
	void deliverStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				// Needs an explicit component, whose class name is resolved into a Service
				// subclass.
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// Each command gets a fresh start id, 1, 2, 3 and so on, as a device would give.
				service(type).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	// Runs the main thread and the started services until the condition holds.
	void runUntil(String what, BooleanSupplier condition) {
		// A wall-clock limit of 20 seconds, because background threads are not driven by the
		// looper.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			deliverStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			try {
				// Gives background threads time to post their results before the next check.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	// Lets the app's clock run on, for playback and blinking.
	void advance(int millis) {
		deliverStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// Run again because work done while the clock moved may have started more services.
		deliverStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
