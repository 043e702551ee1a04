/*
 * Renders VenueMap with real rasterising and checks what it draws by sampling pixel colours of the
 * map view. The floor buttons, the options menu and a floor without an image are switched between,
 * and the search button is expected to start SearchVenueActivity. A second test opens the map on a
 * pin URI, checks that the pin is drawn at the view centre, drags the map and checks that the pin
 * follows, then checks that a pause and resume leads to a redraw.
 */
package com.lormefen.swiftnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.activities.VenueMap;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE mode makes draw() actually paint into bitmaps, so the pixel checks see real colours.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VenueTest extends AppHarness {
	private static final int FLOOR0 = 0xFFDCEBFA;
	private static final int FLOOR1 = 0xFFF5E6C8;

	private static View map(Activity venue) {
		// Idling 300 ms lets pending layout and redraws finish before sampling; the map view is
		// the scroll view's first child.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return ((ViewGroup) venue.findViewById(R.id.venue_map_scroll)).getChildAt(0);
	}

	/** The colour that the map shows at a point of the view. */
	private static int pixel(View map, int x, int y) {
		// The whole view is drawn into a new ARGB bitmap, so x and y must lie inside the view's
		// width and height.
		Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(shot));
		return shot.getPixel(x, y);
	}

	private static View button(Activity venue, int text) {
		// The button bar is the first child of the scroll view's parent; buttons are matched by
		// their shown text, and an AssertionError fails the test when none matches.
		ViewGroup bar = (ViewGroup) ((ViewGroup) venue.findViewById(R.id.venue_map_scroll).getParent()).getChildAt(0);
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (venue.getString(text).equals(((android.widget.Button) bar.getChildAt(i)).getText().toString())) {
				return bar.getChildAt(i);
			}
		}
		throw new AssertionError("no button");
	}

	@Test
	public void floorsShowByButtonAndMenuAndSearchOpensSponsors() {
		launch();
		VenueMap venue = start(VenueMap.class, null);
		assertEquals(FLOOR0, pixel(map(venue), 150, 150));
		button(venue, R.string.menu_floor1).performClick();
		assertEquals(FLOOR1, pixel(map(venue), 150, 150));
		shadowOf(venue).clickMenuItem(R.id.floor0_menu);
		assertEquals(FLOOR0, pixel(map(venue), 150, 150));
		// After this floor, the floor 1 button must still bring floor 1 back.
		venue.showFloor2(null); // a floor without an image
		map(venue);
		button(venue, R.string.menu_floor1).performClick();
		assertEquals(FLOOR1, pixel(map(venue), 150, 150));
		button(venue, R.string.menu_search).performClick();
		// The package is stripped so only the simple class name is compared.
		assertEquals("SearchVenueActivity", shadowOf(venue).getNextStartedActivity().getComponent().getClassName()
				.replaceAll(".*\\.", ""));
	}

	@Test
	public void aBoothPinShowsAtTheCentrePansAndRedraws() {
		launch();
		ActivityController<Activity> c = start(new Intent(app, VenueMap.class)
				.setData(Uri.parse("content://venue/view_pin?floor=1&x=300&y=250")));
		View map = map(c.get());
		int cx = map.getWidth() / 2;
		int cy = map.getHeight() / 2;
		// The pin is drawn at the view centre: 6 px right and below it is the pin's colour, while
		// 20 px up and left still shows floor 1.
		assertEquals(0xFFE00000, pixel(map, cx + 6, cy + 6));
		assertEquals(FLOOR1, pixel(map, cx - 20, cy - 20));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The drag moves by (40, 30), so the pin sample shifts from (cx+6, cy+6) to (cx+46, cy+36)
		// and its old spot shows the floor.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 140, 130, 0));
		assertEquals(0xFFE00000, pixel(map, cx + 46, cy + 36));
		assertEquals(FLOOR1, pixel(map, cx + 6, cy + 6));

		c.pause().resume();
		shadowOf(map).clearWasInvalidated();
		// After the flag is cleared, an invalidation within 1100 ms shows that redrawing has been
		// scheduled again after resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(shadowOf(map).wasInvalidated());
	}
}
