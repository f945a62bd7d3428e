/*
 * Robolectric test helper that runs Android's service machinery for the tests. install clears
 * static app state and routes AsyncTask work into a queue, and service keeps one instance per
 * service class. idle then loops: it drains the main looper, delivers queued startService intents,
 * runs queued tasks and idles each IntentService's worker looper, stopping once a round finds
 * nothing left to do. The two shadows make bindService answer with the service's own binder and
 * make dialogs re-prepare and dismiss. Tests call install before launch so each test starts with
 * fresh state.
 */
package com.cyrivel.sounds.cat;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the tests and the start: one instance per service class, each started
 * intent handed to it, binds answered with the service's own binder, AsyncTasks run, IntentService
 * workers waited for and the main looper idled, until nothing is left to do.
 */
final class AndroidHost {
	/**
	 * Static, so it outlives a single test; install clears it and each test gets new service
	 * instances.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * AsyncTask work waiting to run; idle runs it on the test thread, not on a background thread.
	 */
	private static final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
	/**
	 * Gives each onStartCommand a new, rising start id; install does not reset it.
	 */
	private static int startId;

	private AndroidHost() {
	}

	/** Resets the app's static state and sets up the host in a new test's application. */
	static void install() {
		services.clear();
		tasks.clear();
		// Static fields persist between tests in one JVM, so the current playlist, the cache's map
		// registry and LocalBroadcastManager's instance are cleared; otherwise a map or receiver
		// from an earlier test would still be seen.
		Audio142795_PlaylistManager.setCurrentPlaylist(null);
		setStatic(AudioCacheService.class, "mapRegistry", null);
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		// Background work is queued here and runs only inside idle.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		// A device's codecs would tell each sound's length; these sounds are all short.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** The one instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> c) {
		Service service = services.get(c);
		if (service == null) {
			// create() runs onCreate once; later calls return this same object, so started intents
			// and binds reach one instance.
			service = Robolectric.buildService((Class<? extends Service>) c).create().get();
			services.put(c, service);
		}
		return (T) service;
	}

	/** Runs started services, AsyncTasks, service workers and the main looper until all are quiet. */
	static void idle() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Capped at 200 rounds so work that keeps rescheduling itself cannot hang a test; reaching
		// the cap returns without an error.
		for (int round = 0; round < 200; round++) {
			// A round that did any work is busy, and one more round is needed to confirm that this
			// work produced nothing new.
			boolean busy = !main.isIdle();
			main.idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				deliver(intent);
			}
			while (!tasks.isEmpty()) {
				busy = true;
				tasks.poll().run();
			}
			// Copied to an array because delivering an intent or running a task can create a
			// service and change the map while it is being walked.
			for (Service service : services.values().toArray(new Service[0])) {
				if (service instanceof IntentService) {
					// Read by reflection from IntentService's private field; the null check skips
					// a service whose looper is not set.
					Looper looper = (Looper) getField(IntentService.class, service, "mServiceLooper");
					if (looper != null && !shadowOf(looper).isIdle()) {
						busy = true;
						shadowOf(looper).idle();
					}
				}
			}
			// Both checks are needed, because work done in this round may have posted new messages
			// to the main looper.
			if (!busy && main.isIdle()) {
				return;
			}
		}
	}

	/** Lets time pass (e.g. for a sound to play to its end), then idles. */
	static void idleFor(long millis) {
		// Advances the main looper's clock, running messages that fall due within the span, before
		// the usual idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		idle();
	}

	/** Starts the soundboard as a phone does from its launcher. */
	static ActivityController<Audio142795> launch() {
		ActivityController<Audio142795> controller = Robolectric.buildActivity(Audio142795.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Lets the screen's startup services, tasks and binds finish before a test touches the
		// screen.
		idleFor(100);
		return controller;
	}

	private static Service serviceFor(Intent intent) {
		try {
			// The intent must name an explicit component; its class becomes the key for the shared
			// instance.
			return service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void deliver(Intent intent) {
		serviceFor(intent).onStartCommand(intent, 0, ++startId);
	}

	/**
	 * Answers a bind as Android does: the service's own onBind binder, handed to the connection on
	 * the main thread, with no start intent.
	 */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class BindingContext extends ShadowContextImpl {
		@Implementation
		@Override
		protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
			// onBind runs at once, but onServiceConnected is posted, so the client sees the
			// connection only after the main looper is idled.
			final IBinder binder = serviceFor(intent).onBind(intent);
			new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
			return true;
		}
	}

	/**
	 * Manages dialogs as Android does: a dialog shown again is prepared again (Robolectric prepares it
	 * only when it creates it), and a removed one is dismissed, then forgotten (Robolectric only forgets it).
	 */
	@Implements(Activity.class)
	public static class DialogActivity extends ShadowActivity {
		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// A dialog shown before is prepared again through reflection, because onPrepareDialog
			// is protected on Activity; a first show is left to super.
			Dialog dialog = getDialogById(id);
			if (dialog != null) {
				ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
						ClassParameter.from(Bundle.class, args));
			}
			return super.showDialog(id, args);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			Dialog dialog = getDialogById(id);
			if (dialog != null) {
				dialog.dismiss();
			}
			super.removeDialog(id);
		}
	}

	/**
	 * Reflection failures become IllegalStateException, so a renamed field fails the test at once.
	 */
	private static Object getField(Class<?> c, Object target, String name) {
		try {
			Field field = c.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setStatic(Class<?> c, String name, Object value) {
		try {
			Field field = c.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
