/*
 * Base class for Robolectric tests. It copies the example data once, starts the stub Python server
 * on a free port and routes HTTP through it as a proxy. It then offers helpers that drive screens,
 * lists, web pages and databases. Before each test the proxy points at the live server again, and
 * after each test DataManager closes the databases. The server, the copied data and the two ports
 * are static, so all tests in one JVM share them.
 */
package com.lormefen.swiftnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.app.ListActivity;
import android.widget.TextView;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.activities.SplashView;
import com.lormefen.swiftnav.models.DataManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the stub server (stubs/server.py) on a copy of the example data for every test, as the
 * app's HTTP proxy, and starts screens the way the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	/**
	 * Non-null once setup has run; later tests reuse the same copy and server.
	 */
	protected static File data;
	private static int port;
	/**
	 * Bound and then closed, so nothing listens there; serverUp(false) aims the proxy at it to
	 * simulate an outage.
	 */
	private static int deadPort;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		if (data == null) {
			Path copy = Files.createTempDirectory("stubdata");
			try (Stream<Path> files = Files.walk(Paths.get("example"))) {
				// Files.walk lists a directory before its contents, so each directory exists
				// before its files are copied in.
				for (Path p : (Iterable<Path>) files::iterator) {
					Path to = copy.resolve(Paths.get("example").relativize(p).toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(to);
					} else {
						Files.copy(p, to);
					}
				}
			}
			// Port 0 makes the system pick free ports; both sockets are closed so that the server
			// can take the first.
			try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
				port = a.getLocalPort();
				deadPort = b.getLocalPort();
			}
			// The server's error output is discarded, so a failure to start shows up only as
			// refused connections.
			Process server = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port), copy.toString())
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// The hook kills the server when the JVM exits, since no test stops it.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Polls up to 100 times, 50 ms apart (about 5 s), until the port accepts; after that
			// it goes on anyway.
			for (int i = 0; i < 100; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception notYet) {
					Thread.sleep(50);
				}
			}
			data = copy.toFile();
		}
		// Each test starts with the live server, undoing any serverUp(false) from the previous
		// test.
		serverUp(true);
	}

	@After
	public void closeDatabases() {
		new DataManager(app).cleanUp();
	}

	/** Points the app at the stub server, or at a port where nothing answers. */
	protected static void serverUp(boolean up) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		// These are the standard Java proxy properties.
		System.setProperty("http.proxyPort", String.valueOf(up ? port : deadPort));
	}

	/** The home screen from the launcher, after the splash delay and the events update. */
	protected SplashView launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashView home = (SplashView) start(launch).get();
		// Running the main looper 4 s ahead lets the delayed tasks posted in that window run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		return home;
	}

	protected static ActivityController<Activity> start(Intent intent) {
		try {
			// The launch intent must name a component; its class name picks the activity to build.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			@SuppressWarnings("unchecked")
			ActivityController<Activity> c = (ActivityController<Activity>) Robolectric.buildActivity(cls, intent);
			// setup drives the activity through create, start and resume.
			return c.setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T start(Class<T> cls, String uri) {
		Intent intent = new Intent(app, cls);
		if (uri != null) {
			intent.setData(Uri.parse(uri));
		}
		return (T) start(intent).get();
	}

	/** The screen that an activity started last, started in turn. */
	protected static Activity next(Activity from) {
		return start(shadowOf(from).getNextStartedActivity()).get();
	}

	protected static void waitFor(BooleanSupplier done) {
		// Up to 400 rounds of 25 ms (about 10 s); each round runs posted main-thread work, such as
		// updater callbacks, before checking.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out");
	}

	/** The rows of a table, read on a connection of its own. */
	protected int count(boolean premium, String table) {
		// A separate connection, closed here, so the app's own open connections are left alone.
		SQLiteDatabase db = DataManager.openDatabase(app, premium);
		try {
			return (int) DatabaseUtils.queryNumEntries(db, table);
		} finally {
			db.close();
		}
	}

	protected static int rows(ListActivity a) {
		// A list whose adapter isn't set yet counts as zero rows.
		return a.getListAdapter() == null ? 0 : a.getListAdapter().getCount();
	}

	/** The text of a view in a list row, as the list's adapter binds it. */
	protected static String rowText(ListActivity a, int position, int id) {
		// A null convertView makes the adapter build a fresh row, so the text is what the adapter
		// binds now.
		View row = a.getListAdapter().getView(position, null, a.getListView());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	protected static void clickRow(ListActivity a, int position) {
		// The click goes through the list's item-click listener, with no row view and the
		// adapter's id for that position.
		a.getListView().performItemClick(null, position, a.getListAdapter().getItemId(position));
	}

	protected static String page(Activity a, int webViewId) {
		// Returns the HTML given to the WebView's last loadDataWithBaseURL call.
		return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	/** Follows a link of a page as its WebView would. */
	protected static void followLink(Activity a, int webViewId, String url) {
		WebView web = (WebView) a.findViewById(webViewId);
		// The client's return value is ignored; a test checks what the client started.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** Writes a note from a detail screen's note button and hands the result back to it. */
	protected static void writeNote(Activity detail, String text) {
		detail.findViewById(R.id.note_button).performClick();
		// The note button must start the note screen for a result; the request is taken from the
		// detail's queue.
		Intent forNote = shadowOf(detail).getNextStartedActivityForResult().intent;
		Activity note = start(forNote).get();
		((EditText) note.findViewById(R.id.entry_text)).setText(text);
		note.findViewById(R.id.send_button).performClick();
		// Fails the test unless the note screen reported RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
		// Hands RESULT_OK back to the detail screen as if the note screen had returned to it.
		shadowOf(detail).receiveResult(forNote, Activity.RESULT_OK, null);
	}

	protected static String startedData(Activity from) {
		// Takes the next started intent off the activity's queue, so a second call sees the one
		// after.
		return shadowOf(from).getNextStartedActivity().getDataString();
	}
}
