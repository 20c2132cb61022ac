/*
 * Tests the screen that lists bike-sharing stations or bike lanes near a simulated location; the
 * place databases are copied to storage before each test. nearMe builds the screen from an intent
 * and feeds it one location, and settle is also used by MapsRoute2Test. menu fills the options
 * menu that the tests click. Results are checked tab by tab and then on the map the menu opens,
 * whose markers are tapped by turning their geographic point into view coordinates. The last test
 * covers the dialog shown when no location provider is enabled.
 */
package globe.trotter.bike.milano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import globe.trotter.bike.milano.R;
import globe.trotter.database.ObjectDB;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.FunctionForFile;

/** The bike-sharing stations and bike lanes near a location fix, ten a tab; their map, from the map item. */
@RunWith(RobolectricTestRunner.class)
public class NearGenericPlacesTest {

	@Before
	public void placesOnStorage() throws Exception {
		FunctionForFile.createDirIfNotExists(CostantStrings.PATH_DB);
		FunctionForFile.copyAssets(RuntimeEnvironment.getApplication());
	}

	@Test
	public void bikeSharingTenATabAndRelaunchWithNewRadius() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.BikeSharing(null);
		// Home's bike-sharing entry starts this screen, and its intent is fed the Duomo location.
		NearGenericPlaces near = nearMe(shadowOf(home).getNextStartedActivity(), 45.4642, 9.1916);

		assertEquals(near.getString(R.string.select_bike_sharing), near.getSupportActionBar().getTitle());
		// 29 stations are found, shown ten a tab in the order of obj.
		assertEquals(29, near.obj.size());
		Fragment[] pages = { near.fragmentCommunicator1, near.fragmentCommunicator2, near.fragmentCommunicator3 };
		assertEquals(pages.length, near.getSupportActionBar().getTabCount());
		for (int p = 0; p < pages.length; p++) {
			// Tab p is labelled 10p+1 to 10p+10, so the third tab reads "21 - 30" although it
			// holds only rows 21 to 29, nine of them.
			assertEquals((10 * p + 1) + " - " + (10 * p + 10), near.getSupportActionBar().getTabAt(p).getText());
			List<String> shown = titles(pages[p]);
			assertEquals(p < 2 ? 10 : 9, shown.size());
			for (int i = 0; i < shown.size(); i++)
				assertEquals(near.obj.get(10 * p + i).getName(), shown.get(i));
		}
		// Row 8 of the third tab is obj entry 28, the last station.
		assertEquals("0.44 km west", "Piazza Cordusio", titles(pages[2]).get(8));

		MenuBuilder menu = menu(near);
		menu.performItemAction(menu.getItem(1).getSubMenu().getItem(0), 0); // 0.2 km
		// Choosing a radius finishes this screen and starts a new one carrying that radius, where
		// five stations fill a single tab.
		assertTrue(near.isFinishing());
		NearGenericPlaces closer = nearMe(shadowOf(near).getNextStartedActivity(), 45.4642, 9.1916);
		assertEquals(1, closer.getSupportActionBar().getTabCount());
		assertEquals(5, titles(closer.fragmentCommunicator1).size());
		menu = menu(closer);
		// Reload starts the screen again with the radius it was started with, 0.2 here.
		menu.performItemAction(menu.getItem(2), 0); // reload
		assertEquals(0.2, shadowOf(closer).getNextStartedActivity().getDoubleExtra("distance", 0), 0);
	}

	@Test
	public void bikeLanesOneRowAStreet() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.BikeLane(null);
		NearGenericPlaces near = nearMe(shadowOf(home).getNextStartedActivity(), 45.4642, 9.1916);

		assertEquals(near.getString(R.string.select_bike_lane), near.getSupportActionBar().getTitle());
		List<String> streets = titles(near.fragmentCommunicator1);
		assertEquals("Piazza del Duomo", streets.get(0));
		// The ten rows of the first tab carry ten different names, one per street.
		assertEquals(10, new HashSet<String>(streets).size());
		assertEquals(1, near.getSupportActionBar().getTabCount());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void mapItemShowsMeEachPlaceAndTheTappedTitle() throws Exception {
		NearGenericPlaces near = nearMe(new Intent().putExtra("typeOfPlace", 1), 45.4642, 9.1916);
		MenuBuilder menu = menu(near);
		menu.performItemAction(menu.getItem(0), 0);
		// The map item starts MapsBike, which is built here from that very intent.
		MapsBike maps = Robolectric.buildActivity(MapsBike.class, shadowOf(near).getNextStartedActivity()).setup().get();

		MapView map = (MapView) maps.findViewById(R.id.openmapview);
		// Overlay 0 holds the user's marker at the location given; overlay 1 holds one marker per
		// place, in the order of obj.
		assertEquals(2, map.getOverlays().size());
		OverlayItem me = ((ItemizedIconOverlay<OverlayItem>) map.getOverlays().get(0)).getItem(0);
		assertEquals(new GeoPoint(45.4642, 9.1916), me.getPoint());
		ItemizedIconOverlay<OverlayItem> places = (ItemizedIconOverlay<OverlayItem>) map.getOverlays().get(1);
		assertEquals(29, places.size());
		for (int i = 0; i < places.size(); i++) {
			ObjectDB place = near.obj.get(i);
			assertEquals(place.getName(), places.getItem(i).mTitle);
			assertEquals(new GeoPoint(Double.parseDouble(place.getLngPOI()), Double.parseDouble(place.getLatPOI())), places.getItem(i).getPoint());
		}
		// drawn once, as on screen, the markers get the bounds that taps are tested against
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		// A down and an up on a marker open the bubble with that place's title.
		touch(map, places.getItem(1), MotionEvent.ACTION_DOWN);
		touch(map, places.getItem(1), MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, maps.findViewById(R.id.bubble).getVisibility());
		assertEquals("Via Palazzo Reale", ((TextView) maps.findViewById(R.id.Titolo)).getText().toString());
		// A down held for a second of looper time without an up shows the place's title in a toast
		// instead.
		touch(map, places.getItem(2), MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals("Piazza del Duomo - Galleria", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noLocationProviderAsksForTheSettings() {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		NearGenericPlaces near = Robolectric.buildActivity(NearGenericPlaces.class, new Intent().putExtra("typeOfPlace", 1)).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With both GPS and network providers disabled, the screen asks for location settings, and
		// the dialog's positive button opens them.
		assertEquals(near.getString(R.string.dialog_pos), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(near).getNextStartedActivity().getAction());
	}

	/**
	 * Builds the screen for the intent and returns it once it has handled one location there.
	 */
	public static NearGenericPlaces nearMe(Intent intent, double lat, double lng) throws InterruptedException {
		return fix(Robolectric.buildActivity(NearGenericPlaces.class, intent).setup().get(), lat, lng);
	}

	/** Gives the screen a location fix and waits for what it does with it. */
	public static <T extends Activity> T fix(T activity, double lat, double lng) throws InterruptedException {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// Unlike the other tests' helpers, this location carries the current wall-clock time.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		settle();
		return activity;
	}

	/** Runs the main looper until the background tasks are done and their results handled. */
	public static void settle() throws InterruptedException {
		// The app's AsyncTasks run on real pool threads here, so the main looper is drained every
		// 10 ms while the pool has active or queued tasks.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// At least two rounds run even when the pool looks idle, so work queued by the first drain
		// is seen. At most 500 rounds run, about five seconds of sleeps, so a task that never ends
		// cannot hang the test.
		for (int i = 0; i < 500 && (i < 2 || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A last drain handles what the final task posted after the last check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu, filled as the window fills it. */
	public static MenuBuilder menu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** A finger on the marker's picture, which stands above its point. */
	private static void touch(MapView map, OverlayItem item, int action) {
		// toMapPixels gives the point in the projection's pixels, and subtracting the intrinsic
		// screen rect's left and top turns it into the view's coordinates. Moving 10 px up lands
		// the touch on the marker's picture.
		Point at = map.getProjection().toMapPixels(item.getPoint(), null);
		Rect screen = map.getIntrinsicScreenRect(null);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.x - screen.left, at.y - screen.top - 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads each row's title in list order, so the comparisons with obj also check the order.
	 */
	private static List<String> titles(Fragment page) {
		ViewGroup list = (ViewGroup) page.getView().findViewById(R.id.lista_dei_poi);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		return titles;
	}
}
