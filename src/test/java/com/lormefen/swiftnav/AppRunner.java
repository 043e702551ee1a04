/*
 * Drives the app inside Robolectric instead of testing it: it resolves the launcher activity from
 * the package manager and builds it through the full create, start and resume lifecycle. It then
 * alternates real sleeps with main-looper idling so that background work and delayed posts can
 * land. Afterwards it walks the decor view tree, printing each matching view's id name, text and
 * visibility, and renders the same tree into a PNG file.
 */
package com.lormefen.swiftnav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app, not a test: starts the manifest's launcher activity, lets the splash delay and
 * the first updates pass, prints the home screen's views and saves target/home.png. README's
 * run command starts it with the proxy pointed at the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> home = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(home, launch).setup().get();
		// Ten rounds of a 300 ms wall-clock sleep plus 500 ms of looper time give background
		// threads about three real seconds to finish. They also give the main looper five
		// simulated seconds for posted callbacks.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		View root = activity.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's laid-out size, so the activity must already be laid
		// out; a zero width or height would make createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/home.png");
	}

	private static void print(View v) {
		// Only views with a set id above 0x7f000000 are printed. Any other view is skipped, but
		// its children are still visited below.
		if (v.getId() != View.NO_ID && v.getId() > 0x7f000000) {
			// A TextView reports its text and any other view its content description, which prints
			// as null when unset.
			CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
			System.out.println(v.getResources().getResourceEntryName(v.getId()) + " \"" + text + "\" "
					+ (v.isShown() ? "shown" : "hidden"));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
