/*
 * Drives one Robolectric scenario through the route planning screen. It copies the databases,
 * holds background AsyncTasks on its own executor, and builds BeforeStart, then works its four
 * rows and its menu. Each picker is built from the intent BeforeStart started and given a GPS fix
 * at the Duomo. It runs until both the main looper and the held executor are idle, and giveBack
 * delivers its result by hand. Helpers collect ViewBike rows by walking the view tree.
 */
package globe.trotter.bike.milano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import globe.trotter.bike.milano.R;
import globe.trotter.graphics.ViewBike;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.FunctionForFile;
import globe.trotter.utils.MySharedPreferences;

/** Planning a route at the Duomo on the shipped places, each picker run as its row starts it. */
@RunWith(RobolectricTestRunner.class)
public class BeforeStartTest {

	/**
	 * Holds AsyncTask work until pick runs it, so results come only after the fix is set.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private ShadowActivity before;
	private Activity picker;

	@Test
	public void plansARoute() throws Exception {
		FunctionForFile.createDirIfNotExists(CostantStrings.PATH_DB);
		FunctionForFile.copyAssets(RuntimeEnvironment.getApplication());
		// Sends AsyncTask execution to the held executor before the activity is built, so tasks it
		// starts are held too.
		ShadowPausedAsyncTask.overrideExecutor(background);
		BeforeStart activity = Robolectric.buildActivity(BeforeStart.class).setup().get();
		before = shadowOf(activity);
		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.before_lay);
		View mode = rows.getChildAt(0), bike = rows.getChildAt(1), places = rows.getChildAt(2), end = rows.getChildAt(3);
		RoboMenu menu = menu(activity);

		// walking closes the bike-sharing row and asks for tourist places only
		int height = bike.getHeight();
		// Each tap on the mode row switches between walking and riding and gives the bike row a
		// drop-down animation, which animated runs to its end.
		tap(mode);
		assertEquals("A piedi", text(mode, R.id.selected));
		assertEquals(R.string.walk, new MySharedPreferences(activity).getTripMode());
		assertEquals(0, animated(bike));
		tap(end);
		assertEquals(4, before.getNextStartedActivityForResult().intent.getIntExtra("typeOfPlace", 0));
		tap(mode);
		assertEquals(R.string.ride, new MySharedPreferences(activity).getTripMode());
		assertEquals(height, animated(bike));

		// Cleared so the next check sees that the menu item started nothing.
		before.clearNextStartedActivities();
		menu.findMenuItem("Calcola percorso").click();
		assertEquals(activity.getString(R.string.no_destination), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(before.getNextStartedActivity());

		// Picks the first station row; after giveBack the bike row shows that station.
		tap(pick(bike).get(0));
		giveBack();
		assertEquals("Via Santa Radegonda", text(bike, R.id.selected));

		List<ViewBike> found = pick(places);
		// The ninth tap must bring up the max-waypoints dialog; after one more tap on the first
		// row, seven places come back.
		for (int i = 0; i < 9; i++)
			tap(found.get(i));
		assertEquals(activity.getString(R.string.dialog_max_waypoints), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		tap(found.get(0));
		menu(picker).findMenuItem("OK").click();
		giveBack();
		String[] picked = text(places, R.id.selected).split("\n");
		assertEquals(7, picked.length);
		assertEquals("· Museo del duomo", picked[0]);

		// riding: places and stations
		found = pick(end);
		// The third row carries the station's title, so the end list holds stations as well.
		assertEquals("Via Santa Radegonda", text(found.get(2), R.id.title));
		tap(found.get(0));
		giveBack();
		assertEquals("Duomo di Milano", text(end, R.id.selected));

		before.clearNextStartedActivities();
		menu.findMenuItem("Calcola percorso").click();
		// With an end set, the menu item opens MapsRoute2; points travel as lat!lng strings and
		// places as lat!lng!name.
		Intent route = before.getNextStartedActivity();
		assertEquals(MapsRoute2.class.getName(), route.getComponent().getClassName());
		assertEquals("45.4655!9.1918", route.getStringExtra("start"));
		assertEquals("45.4642!9.1916", route.getStringExtra("end"));
		assertEquals("45.4634!9.1922!Museo del Duomo", route.getStringArrayListExtra("places").get(0));
	}

	/** Taps the row, runs the screen it opens at a fix at the Duomo, and gives that screen's rows. */
	private List<ViewBike> pick(View row) {
		tap(row);
		Intent intent = before.peekNextStartedActivityForResult().intent;
		// Only WayPointsRoute is told apart by its component name; any other target is built as
		// NearGenericPlaces.
		Class<? extends Activity> screen = intent.getComponent().getClassName().endsWith("WayPointsRoute")
				? WayPointsRoute.class : NearGenericPlaces.class;
		picker = Robolectric.buildActivity(screen, intent).setup().get();
		Location duomo = new Location(LocationManager.GPS_PROVIDER);
		duomo.setLatitude(45.4642);
		duomo.setLongitude(9.1916);
		shadowOf((LocationManager) picker.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(duomo);
		// Idles the main looper and runs held tasks in turn until a pass runs no task, since tasks
		// and their callbacks can post more work.
		do
			shadowOf(Looper.getMainLooper()).idle();
		while (background.runAll() > 0);
		List<ViewBike> found = new ArrayList<ViewBike>();
		collect(picker.getWindow().getDecorView(), found);
		return found;
	}

	/** The picker has finished: its result goes back to BeforeStart. */
	private void giveBack() {
		// The picker must have finished itself; its result is then passed to BeforeStart together
		// with the request intent that started it.
		assertEquals(true, picker.isFinishing());
		before.receiveResult(before.getNextStartedActivityForResult().intent,
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Runs the animation the row was given to its end and gives the row's height then. */
	private static int animated(View row) {
		Animation animation = row.getAnimation();
		// The frame at time 0 fixes the start time, and the frame at start plus duration is the
		// last one, so the height is final.
		animation.getTransformation(0, new Transformation());
		animation.getTransformation(animation.computeDurationHint(), new Transformation());
		return row.getLayoutParams().height;
	}

	private static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// Lets the activity fill a RoboMenu as it would the options menu, so items can be found by
		// title.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	private static void collect(View view, List<ViewBike> rows) {
		if (view instanceof ViewBike)
			rows.add((ViewBike) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), rows);
	}

	private static void tap(View row) {
		// Every row, BeforeStart's or a picker's, needs a linearLayout1 child; otherwise
		// findViewById returns null and the click throws.
		row.findViewById(R.id.linearLayout1).performClick();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
