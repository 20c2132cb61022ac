/*
 * Drives the route navigation screen with directions and weather answered by the stub server,
 * simulated locations and a paused background executor. open builds the screen from start, end and
 * place extras, and start presses the Avvia item. fix hands a location to the location shadow,
 * while choose and swipe act on the popup of nearby places. settle alternates between the main
 * looper and the background executor until neither has work. The tests check the planned route's
 * rows and length, how the shown instruction follows the position, the waypoint parameter, the
 * dialogs shown without a network or a route, and the saved trip.
 */
package globe.trotter.bike.milano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import globe.trotter.bike.milano.R;
import globe.trotter.database.GPSDatabase;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.FunctionForFile;
import globe.trotter.utils.MySharedPreferences;

/** Route navigation with the directions and weather replacements, and the rules and dialogs it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MapsRoute2Test {

	/**
	 * Positions are latitude then longitude joined by "!"; a third part, as in the places given to
	 * open, carries the place's name.
	 */
	private static final String BIKE = "45.4655!9.1918", END = "45.4855!9.1794";
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Background tasks wait here until settle runs them, so each test decides when a route request
	 * or a search ends.
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() throws Exception {
		stubs.StubServer.start();
		FunctionForFile.createDirIfNotExists(CostantStrings.PATH_DB);
		FunctionForFile.copyAssets(ctx);
		// The executor is set again for each test, because one test switches to the app's own
		// threads by passing null.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@Test
	public void navigatesTheRoutePlannedInBeforeStart() throws Exception {
		MapsRoute2 route = open(BIKE, END, "45.4634!9.1922!Museo del Duomo", "45.467!9.1908!Palazzo Marino");
		LinearLayout rows = (LinearLayout) route.findViewById(R.id.lista_route);
		MapView map = (MapView) route.findViewById(R.id.openmapview);
		// south to the corner, east to the museum, north and west to Palazzo Marino, north and west to the end
		assertEquals(7, rows.getChildCount());
		assertEquals("Procedi in direzione sud", title(rows, 0));
		assertEquals("Svolta a destra in direzione nord", title(rows, 4));
		assertEquals(R.drawable.ic_arrow_right, shadowOf(((ImageView) rows.getChildAt(4).findViewById(R.id.arrow)).getDrawable()).getCreatedFromResId());
		assertEquals("Lunghezza percorso: 3.7 km", route.getSupportActionBar().getSubtitle());
		assertTrue(map.getOverlays().get(0) instanceof PathOverlay);
		assertEquals(2, ((ItemizedIconOverlay<?>) map.getOverlays().get(1)).size());

		RoboMenu menu = start(route);
		ScrollView instruction = (ScrollView) route.findViewById(R.id.scrollPoi);
		// Once navigation starts, the instruction pane is exactly one row tall.
		assertEquals(rows.getChildAt(0).getHeight(), instruction.getHeight());
		// 280 m west of the first corner: the turn east there, not "lost"
		fix(route, 45.4634, 9.1882);
		// Progress is read from where the pane scrolled to: the top of the row that is now
		// current.
		assertEquals(rows.getChildAt(1).getTop(), shown(instruction));
		// at the museum: the turn north, and the museum in the popup
		fix(route, 45.4634, 9.1922);
		assertEquals(rows.getChildAt(2).getTop(), shown(instruction));
		LinearLayout popup = (LinearLayout) route.findViewById(R.id.bottom_poi);
		assertEquals("Museo del Duomo", title(popup, 0));

		// The first item of the place's menu adds the place to the route, so the route is
		// requested again: it grows from 3.7 to 4.5 km and keeps seven rows.
		choose(popup, 0);
		// from here by the museum, Palazzo Marino and the museum again
		assertEquals("Lunghezza percorso: 4.5 km", route.getSupportActionBar().getSubtitle());
		assertEquals(7, rows.getChildCount());
		// The second item opens a screen for the place, with its title passed under "titolo".
		choose(popup, 1);
		assertEquals("Museo del Duomo", shadowOf(route).getNextStartedActivity().getStringExtra("titolo"));
		// Swiping the popup row most of its width away removes it.
		swipe(popup.getChildAt(0));
		assertEquals(0, popup.getChildCount());

		menu.findMenuItem("Ferma").click();
		String trip = shadowOf(route).getNextStartedActivity().getStringExtra("ID");
		GPSDatabase db = new GPSDatabase(ctx, trip);
		db.open();
		// Only the two locations given after starting are in the trip: 0.004 degrees of longitude
		// at latitude 45.4634 is about 0.312 km, the stored distance.
		assertEquals(2, db.getTrip(trip).size());
		assertEquals(0.312, Double.parseDouble(db.getTripDistance(trip)), 0.002);
		// The weather saved with the trip is checked only as a temperature above 200.
		assertTrue(Double.parseDouble(db.getWeather().getTemp()) > 200);
		assertTrue(db.getTimeEnd(trip).length() > 0);
	}

	@Test
	public void routeWithoutStartWaitsForALateFixAndShowsTheLastStreet() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(null); // the app's own background threads, one task at a time
		open(null, END).finish(); // left before any fix: its wait must end
		MapsRoute2 route = open(null, END);
		Thread.sleep(300); // its task is waiting for the fix
		fix(route, 45.4655, 9.1918);
		// The app's own threads are not paused, so the polling settle shared with
		// NearGenericPlacesTest waits for them.
		NearGenericPlacesTest.settle();
		LinearLayout rows = (LinearLayout) route.findViewById(R.id.lista_route);
		// north to the corner, west to the end, then the recompute prompt
		assertEquals(3, rows.getChildCount());
		assertEquals("Svolta a sinistra in direzione ovest", title(rows, 1));

		start(route);
		fix(route, 45.4855, 9.1810); // on the last street, 125 m before the end
		NearGenericPlacesTest.settle();
		// Near the end, the pane shows the last street's row, the second one, rather than the
		// recompute prompt.
		assertEquals(rows.getChildAt(1).getTop(), shown((ScrollView) route.findViewById(R.id.scrollPoi)));
	}

	@Test
	public void buildsTheWaypointStringUpToEight() throws Exception {
		MapsRoute2 route = open(BIKE, END, "45.1!9.2", "45.3!9.4");
		// Each place becomes "lat,lon" after "%7C", the URL encoding of the vertical bar, behind
		// the fixed optimize:true prefix.
		assertEquals("&waypoints=optimize:true%7C45.1,9.2%7C45.3,9.4", ReflectionHelpers.getField(route, "wayPoint"));
		// With two places already set, 45.43 to 45.48 bring the list to eight. 45.49, the ninth,
		// is refused with the dialog, so the string still ends with the seventh and eighth places.
		for (int i = 3; i <= 9; i++)
			route.getNewWaypoint("%7C45.4" + i + ",9.1");
		settle();
		assertEquals(ctx.getString(R.string.dialog_max_waypoints), message());
		assertTrue(((String) ReflectionHelpers.getField(route, "wayPoint")).endsWith("%7C45.47,9.1%7C45.48,9.1"));
		// A place row's navigate gives no places: the first one added starts the parameter
		route = open(null, END);
		fix(route, 45.4655, 9.1918);
		route.getNewWaypoint("%7C45.46,9.19");
		assertEquals("&waypoints=optimize:true%7C45.46,9.19", ReflectionHelpers.getField(route, "wayPoint"));
	}

	@Test
	public void dialogsWithoutNetworkOrRoute() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// With no active network the screen shows the network dialog instead of asking for a
		// route; the network info is restored for the rest of the test.
		shadowOf(cm).setActiveNetworkInfo(null);
		open(BIKE, END);
		assertEquals(ctx.getString(R.string.dialog_network), message());
		shadowOf(cm).setActiveNetworkInfo(connected);

		// An end that is not a position gets no route: the no_route dialog shows and the progress
		// layout is hidden.
		MapsRoute2 route = open(BIKE, "nowhere!x");
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.no_route), message());
		assertEquals(View.GONE, route.findViewById(R.id.progressLayout).getVisibility());
		// navigating without a route, a place met on the way is added and the route asked again
		start(route);
		fix(route, 45.4634, 9.1922);
		choose((LinearLayout) route.findViewById(R.id.bottom_poi), 0);
		// A new dialog instance with the same message shows that the route was requested again.
		assertNotSame(retry, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(ctx.getString(R.string.no_route), message());
	}

	@Test
	public void recomputeWithoutNetworkOffersRetryAndHighPrecisionStopsListeningAtTheEnd() throws Exception {
		new MySharedPreferences(ctx).setPrecision(R.string.alto);
		MapsRoute2 route = open(BIKE, END);
		// the network is lost after the route was shown
		ReflectionHelpers.<HttpServer>getStaticField(stubs.StubServer.class, "server").stop(0);
		ReflectionHelpers.setStaticField(stubs.StubServer.class, "server", null);
		// Requesting the route again while nothing answers gives the no_route dialog. Its positive
		// button, pressed once the stub runs again, retries and yields the three rows.
		route.Naviga(null);
		settle();
		assertEquals(ctx.getString(R.string.no_route), message());
		stubs.StubServer.start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(3, ((LinearLayout) route.findViewById(R.id.lista_route)).getChildCount());
		// With high precision chosen, destroying the screen leaves no listener registered with the
		// location manager.
		route.onDestroy();
		assertEquals(0, shadowOf((LocationManager) route.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
	}

	@Test
	public void routeDistanceInKilometres() {
		// longitude first: 0.01 degrees along the meridian, then along the parallel at 45.46
		assertEquals(1.113, new MapsRoute2().distance(9.19, 45.46, 9.19, 45.47), 0.001);
		assertEquals(0.781, new MapsRoute2().distance(9.18, 45.46, 9.19, 45.46), 0.001);
	}

	/**
	 * Without a start the route waits for a location, so there is nothing to settle yet. places is
	 * null rather than an empty list when none are given.
	 */
	private MapsRoute2 open(String start, String end, String... places) throws Exception {
		Intent intent = new Intent(ctx, MapsRoute2.class).putExtra("start", start).putExtra("end", end)
				.putExtra("places", places.length > 0 ? new ArrayList<String>(Arrays.asList(places)) : null);
		MapsRoute2 route = Robolectric.buildActivity(MapsRoute2.class, intent).setup().get();
		if (start != null)
			settle();
		return route;
	}

	/**
	 * The menu is filled as the window fills it before Avvia is clicked, and settle lets the work
	 * that navigation starts come to an end.
	 */
	private RoboMenu start(MapsRoute2 route) {
		RoboMenu menu = new RoboMenu(route);
		route.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		menu.findMenuItem("Avvia").click();
		settle();
		return menu;
	}

	private void fix(MapsRoute2 route, double lat, double lng) throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		shadowOf((LocationManager) route.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		settle();
	}

	/** Taps the popup's place and picks an item of its menu. */
	private void choose(LinearLayout popup, int item) {
		popup.getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		settle();
	}

	/** Runs the background tasks and what they hand to the main thread, until all is done. */
	private void settle() {
		// A run of background tasks can post to the main thread, which can queue more background
		// work, so the loop repeats until a run finds nothing.
		do
			shadowOf(Looper.getMainLooper()).idle();
		while (background.runAll() > 0);
	}

	/** Where the instruction list stands once its smooth scroll has run. */
	private static int shown(ScrollView instruction) {
		// One second of looper time lets the smooth scroll's frames run; computeScroll then
		// applies the scroller's position before getScrollY is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		instruction.computeScroll();
		return instruction.getScrollY();
	}

	private static CharSequence message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	private static void swipe(View view) {
		// The three events span 100 ms and move from 10 px inside the row's left edge across 80%
		// of its width; the looper then runs a second so the row's removal finishes.
		long t = SystemClock.uptimeMillis();
		float x = 10, to = x + view.getWidth() * 0.8f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String title(LinearLayout list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void nearPlaceDistanceInTheUnitShown() throws Exception {
		MapsRoute2 route = open(BIKE, END);
		start(route);
		fix(route, 45.4655, 9.1918); // 145 m north of the Duomo, on an English device
		LinearLayout popup = (LinearLayout) route.findViewById(R.id.bottom_poi);
		// 145 m is about 0.09 miles, so the distance is shown in miles with the "da te" suffix;
		// title and distance are joined with a space to compare them in one assertion.
		assertEquals("Duomo di Milano 0.09 Miles da te", title(popup, 0) + " " + ((TextView) popup.findViewById(R.id.distance)).getText());
	}
}
