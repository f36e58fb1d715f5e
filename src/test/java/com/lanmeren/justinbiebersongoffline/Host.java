/*
 * Before each test, Host clears static state and queues AsyncTask work on a paused executor. It
 * also marks external storage mounted, starts the stub HTTP server once per JVM and records the
 * chosen local broadcasts. run() drives everything in rounds: other loopers, the main looper,
 * queued tasks, and then at most one started-service intent per round. Services are built on first
 * use and kept in a map, so starts and binds reach the same instance. Tests inspect the recorded
 * broadcasts through actions() and last().
 */
package com.lanmeren.justinbiebersongoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part for the tests: runs the services that the app starts (one instance per
 * class, as Android does), its AsyncTasks and loopers, and serves stubs/songs on port 8080.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * AsyncTask work waits in this executor until runAll(), so tasks run only inside run().
	 */
	final PausedExecutorService tasks = new PausedExecutorService();
	final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
	/** The local broadcasts of the actions given, in order */
	final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Each delivered start gets the next id, as onStartCommand expects a new one every time.
	 */
	private int startId;
	/** bindService is recorded as a start: this is the intent that binds, not one to run */
	private Intent bound;

	Host(String... actions) throws Exception {
		// A new application each test: forget the last one's receivers and statics.
		for (Field field : new Field[] { LocalBroadcastManager.class.getDeclaredField("mInstance"),
		        AudioCacheService.class.getDeclaredField("audioCaches") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
		Audio546929_PlaylistManager.setCurrentPlaylist(null);
		// The current playlist and AudioService's loaded playlist are also held statically, so
		// both are cleared here.
		AudioService.playlistLoaded(null);
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		serve();
		listen(actions);
	}

	/** Records the local broadcasts of these actions. */
	void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category,
		// so it is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		ServiceController<?> controller = services.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			services.put(cls, controller);
		}
		return (T) controller.get();
	}

	void bind(Class<? extends Service> cls) {
		bound = new Intent(app, cls);
		// bindService for this component gets the service's own binder. The intent is kept so that
		// run() can tell its queued copy from a real start.
		shadowOf(app).setComponentNameAndServiceForBindService(bound.getComponent(), service(cls).onBind(bound));
	}

	/** Launches the app as Android would, with the cache service bound. */
	Audio546929 launch() throws Exception {
		bind(AudioCacheService.class);
		Audio546929 activity = Robolectric.buildActivity(Audio546929.class).setup().get();
		run();
		return activity;
	}

	/** Runs until no service is started and no looper or task has work left. */
	void run() throws Exception {
		// There are at most 100 rounds, so work that keeps posting more cannot hang a test. run()
		// then simply returns.
		for (int round = 0; round < 100; round++) {
			// Loopers other than the main one are idled first, so whatever they post to the main
			// looper is handled in the same round.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper()) {
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			int ran = tasks.runAll();
			Intent intent = shadowOf(app).getNextStartedService();
			// The bind intent is dropped, not delivered. The continue skips the idle check, so
			// another round follows.
			if (intent != null && intent.filterEquals(bound)) {
				continue;
			} else if (intent != null) {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
				        .asSubclass(Service.class);
				// The class named by the intent's component is looked up and built on first use,
				// and the intent is delivered to its onStartCommand.
				service(cls).onStartCommand(intent, 0, ++startId);
			} else if (ran == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
	}

	List<String> actions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			// For example, "...AudioCache.broadcast.DOWNLOADED" gives "DOWNLOADED".
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	Intent last(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			// Searching from the newest broadcast back, this returns the latest match on the
			// ".ACTION" suffix, or null if none matches.
			if (broadcasts.get(i).getAction().endsWith("." + action)) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	private static void serve() throws IOException {
		HttpServer server;
		try {
			// A BindException means an earlier Host in this JVM already holds the port. That
			// server is reused and no handler is added.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		} catch (BindException e) {
			return; // served already
		}
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The path without its leading slash names a file under stubs/songs; for example,
				// /tone-a.mp3 maps to stubs/songs/tone-a.mp3.
				String name = exchange.getRequestURI().getPath().substring(1);
				File file = new File("stubs/songs", name);
				byte[] body = "<html></html>".getBytes();
				int code = 404;
				if (file.isFile()) {
					body = Files.readAllBytes(file.toPath());
					code = 200;
					// A file that exists answers 200 with audio/mpeg for .mp3 and audio/x-mpegurl
					// for any other name.
					exchange.getResponseHeaders().set("Content-Type",
					        name.endsWith(".mp3") ? "audio/mpeg" : "audio/x-mpegurl");
				} else {
					exchange.getResponseHeaders().set("Content-Type", "text/html");
					// A missing .html name answers 200 with the small HTML body, and any other
					// missing name gets a 404 with the same body. This gives the tests both an
					// HTML answer and a not-found answer.
					code = name.endsWith(".html") ? 200 : 404;
				}
				exchange.sendResponseHeaders(code, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}
}
