/*
 * Drives the free-tour screen with simulated GPS locations over the place databases copied from
 * the app's assets. It checks the list of nearby places, the vibration when that list changes, the
 * map and summary screens the tour opens, and the trip it stores. Each test builds the activity,
 * then calls fix, which hands a location to the shadow LocationManager and drains the main looper.
 * Because setUp makes every AsyncTask run inline through DIRECT, the search started by one
 * location has ended before the next assertion. click and titles drive the options menu and read
 * the list as a user would.
 */
package globe.trotter.bike.milano.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVibrator;

import globe.trotter.bike.milano.R;
import globe.trotter.database.GPSDatabase;
import globe.trotter.database.ObjectDB;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.FunctionForFile;

/** The free tour on the shipped places, fed by the location shadow. */
@RunWith(RobolectricTestRunner.class)
public class FreeTourTest {

	@Before
	public void setUp() throws Exception {
		// The database directory must exist before copyAssets writes the place databases into it,
		// and every test reads them.
		FunctionForFile.createDirIfNotExists(CostantStrings.PATH_DB);
		FunctionForFile.copyAssets(RuntimeEnvironment.getApplication());
		FreeTour.myPoint = null; // a fresh process: no fix from an earlier tour
		ShadowPausedAsyncTask.overrideExecutor(DIRECT); // each fix's search ends before the next
	}

	/**
	 * Runs each task on the calling thread before execute returns, so a search started while a
	 * location is handled has finished when fix drains the looper for what it posted; MyWorldTest
	 * reuses it for the same ordering.
	 */
	static final Executor DIRECT = new Executor() {
		public void execute(Runnable task) {
			task.run();
		}
	};

	@Test
	public void listsNearestPlacesOnEachFixAndSavesTheTrip() {
		FreeTour tour = Robolectric.buildActivity(FreeTour.class).setup().get();
		MenuBuilder menu = new MenuBuilder(tour);
		tour.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		click(menu, "Mappa");
		// With no location yet, the map item starts no activity.
		assertNull(shadowOf(tour).getNextStartedActivity()); // no fix yet

		fix(tour, 45.4642, 9.1916); // Duomo
		List<String> duomo = Arrays.asList("Duomo di Milano", "Museo del Duomo", "Palazzo Reale", "Museo del Novecento",
				"Galleria Vittorio Emanuele II");
		assertEquals(duomo, titles(tour));
		fix(tour, 45.4644, 9.1916); // 22 m on: the same places, no vibration
		assertEquals(duomo, titles(tour));
		assertNull(shadowOf((Vibrator) tour.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		fix(tour, 45.4705, 9.1795); // Castello Sforzesco
		List<String> castello = Arrays.asList("Castello Sforzesco", "Archivio Storico Civico e Biblioteca Trivulziana");
		assertEquals(castello, titles(tour));
		// After the move of roughly a kilometre to the castle the list changes, and that change
		// leaves a vibration pattern of five entries. The 22 m step above, whose list stayed the
		// same, left no pattern.
		assertEquals(5, shadowOf((Vibrator) tour.getSystemService(Context.VIBRATOR_SERVICE)).getPattern().length);

		click(menu, "Mappa");
		Intent map = shadowOf(tour).getNextStartedActivity();
		assertEquals(MapsBike.class.getName(), map.getComponent().getClassName());
		// The map receives the current list's titles under "nome". Its "pos" entries are longitude
		// then latitude joined by "!", and the first one is the last location given.
		assertEquals(castello, map.getStringArrayListExtra("nome"));
		assertEquals("9.1795!45.4705", map.getStringArrayListExtra("pos").get(0));

		// Back ends the tour: the trip made of the three locations is saved under the ID handed to
		// SummaryCard.
		tour.onBackPressed();
		Intent summary = shadowOf(tour).getNextStartedActivity();
		assertEquals(SummaryCard.class.getName(), summary.getComponent().getClassName());
		String id = summary.getStringExtra("ID");
		GPSDatabase trips = new GPSDatabase(tour, id);
		trips.open();
		assertEquals(3, trips.getTrip(id).size());
		// The stored distance sums the legs: 0.0002 degrees of latitude is about 0.022 km. From
		// there to the castle, about 0.68 km north and 0.94 km west give about 1.16 km, so about
		// 1.18 km in all, within 0.005 of 1.186.
		assertEquals(1.186, Double.parseDouble(trips.getTripDistance(id)), 0.005);
		// The ID parses as a number no greater than the stored end time.
		assertTrue(Long.parseLong(trips.getTimeEnd(id)) >= Long.parseLong(id));
		trips.close();

		click(menu, "0.5"); // the distance submenu starts the tour again with that radius
		assertEquals(0.5, shadowOf(tour).getNextStartedActivity().getDoubleExtra("distance", 0), 0);
	}

	@Test
	public void placeComingIntoReachOrAListEmptyingIsAChange() {
		FreeTour tour = Robolectric.buildActivity(FreeTour.class).setup().get();
		Vibrator vibrator = (Vibrator) tour.getSystemService(Context.VIBRATOR_SERVICE);
		fix(tour, 45.4585, 9.1916);
		assertEquals(Arrays.asList("Torre Velasca"), titles(tour));
		fix(tour, 45.4585, 9.1924); // 62 m east: one more place at the end
		assertEquals(Arrays.asList("Torre Velasca", "Ca' Granda"), titles(tour));
		assertNotNull(shadowOf(vibrator).getPattern());
		// Clearing the shadow vibrator's pattern lets the next assertion prove that the list
		// emptying vibrated on its own.
		ShadowVibrator.reset();
		fix(tour, 45.4500, 9.1924); // nothing in reach
		ViewGroup list = (ViewGroup) tour.findViewById(R.id.lista_dei_poi);
		// An empty result shows a single row holding the no_pdi text in place of place rows.
		assertEquals(tour.getString(R.string.no_pdi), ((TextView) list.getChildAt(0)).getText().toString());
		assertNotNull(shadowOf(vibrator).getPattern());
	}

	@Test
	public void shortTourOpensNoSummary() {
		FreeTour tour = Robolectric.buildActivity(FreeTour.class).setup().get();
		fix(tour, 45.4642, 9.1916);
		fix(tour, 45.4655, 9.1916); // 0.14 km: under the 0.2 km a summary needs
		tour.onBackPressed();
		// A tour this short ends with no summary screen started.
		assertNull(shadowOf(tour).getNextStartedActivity());
	}

	@Test
	public void tourRestartedWithAnotherRadiusEndsItsTrip() {
		ActivityController<FreeTour> controller = Robolectric.buildActivity(FreeTour.class).setup();
		FreeTour tour = controller.get();
		fix(tour, 45.4642, 9.1916);
		fix(tour, 45.4655, 9.1916);
		MenuBuilder menu = new MenuBuilder(tour);
		tour.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Choosing a new radius restarts the tour; once the old screen is destroyed, the database
		// holds exactly one trip and that trip has an end time.
		click(menu, "0.5");
		controller.pause().stop().destroy();
		// An empty ID is enough here, because only getAllTrip and getTimeEnd with the stored
		// trip's own name are used.
		GPSDatabase trips = new GPSDatabase(tour, "");
		trips.open();
		List<ObjectDB> ended = trips.getAllTrip();
		assertEquals(1, ended.size());
		assertFalse(trips.getTimeEnd(ended.get(0).getName()).isEmpty());
		trips.close();
	}

	/**
	 * The location is given no time, unlike NearGenericPlacesTest.fix. Only the main looper is
	 * drained, since DIRECT has already run the background work.
	 */
	static void fix(FreeTour tour, double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		shadowOf((LocationManager) tour.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the item of that title, also in submenus, as the menu panel does. */
	static void click(MenuBuilder menu, String title) {
		// The search does not stop at the first match: every item of that title at every level is
		// clicked, and an item whose own title matches is not descended into.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString()))
				menu.performItemAction(item, 0);
			else if (item.hasSubMenu())
				click((MenuBuilder) item.getSubMenu(), title);
		}
	}

	/**
	 * Reads each row's title view in list order, so the comparisons also check the order of the
	 * places.
	 */
	private static List<String> titles(FreeTour tour) {
		ViewGroup list = (ViewGroup) tour.findViewById(R.id.lista_dei_poi);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		return names;
	}
}
