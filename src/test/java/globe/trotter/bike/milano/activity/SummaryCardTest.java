/*
 * Builds trips directly in GPSDatabase with trip() and opens SummaryCard on one of them by its id,
 * checking the figures, icons and map drawn from those rows. The first test then votes, switches
 * the travel mode, resizes the map and walks both menu pages. It reads the database afterwards to
 * confirm that the card wrote the vote and the mode back, and ends the activity to find its saved
 * snapshot. The second test covers a trip stopped before any fix.
 */
package globe.trotter.bike.milano.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import globe.trotter.bike.milano.R;
import globe.trotter.database.GPSDatabase;
import globe.trotter.database.ProfileDatabase;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.FunctionForFile;

/** The summary of a trip saved the way the free tour and the navigation save it. */
@RunWith(RobolectricTestRunner.class)
public class SummaryCardTest {

	@Test
	public void showsTheTripAndSavesVoteModeAndSnapshot() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// A half-hour trip of 5.4 km: 5.4 / 0.5 h gives the 10.80 km/h checked below, and the
		// 288.15 passed as temperature shows as 15.0°, since 288.15 − 273.15 = 15.0.
		String id = trip(ctx, 1400068800000L, 1800000, 5.4, 0, "10d", "1!monumenti", "18!musei");
		ActivityController<SummaryCard> controller = Robolectric.buildActivity(SummaryCard.class,
				new Intent(ctx, SummaryCard.class).putExtra("ID", id)).setup();
		SummaryCard card = controller.get();
		View screen = card.findViewById(android.R.id.content);
		String[] shown = { "Wednesday 14 May 2014", "5.40 km", "00:30:00", "10.80 km/h", "15.0\u00B0" };
		int[] views = { R.id.title_tv, R.id.textView1, R.id.textView2, R.id.textView6, R.id.textView12 };
		for (int i = 0; i < views.length; i++)
			assertEquals(shown[i], text(screen, views[i]));
		// The weather code 10d saved by trip() maps to the slight drizzle icon.
		assertEquals(R.drawable.ic_weather_slight_drizzle, icon(screen, R.id.imageView1));
		// The vote left by addRating lights only the first star.
		assertEquals(R.drawable.ic_fav_on, icon(screen, R.id.rating1));
		assertEquals(R.drawable.ic_fav_off, icon(screen, R.id.rating2));
		MapView map = (MapView) card.findViewById(R.id.openmapview);
		assertEquals(3, map.getOverlays().size()); // the path under the start and stop pins
		// trip() stores exactly two fixes, so the path has two points.
		assertEquals(2, ((PathOverlay) map.getOverlays().get(0)).getNumberOfPoints());

		card.findViewById(R.id.rating4).performClick();
		assertEquals(R.drawable.ic_fav_on, icon(screen, R.id.rating4));
		assertEquals(R.drawable.ic_fav_off, icon(screen, R.id.rating5));
		((View) card.findViewById(R.id.imageView3).getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, card.findViewById(R.id.imageView3).getVisibility());
		assertEquals(View.VISIBLE, card.findViewById(R.id.imageView4).getVisibility());
		GPSDatabase trips = new GPSDatabase(ctx, id);
		trips.open();
		// The tap on the fourth star and the mode switch are both written to the trip's row, with
		// the mode going from the 0 that trip() saved to 1.
		assertEquals(4, trips.getRating(id));
		assertEquals(1, trips.getTripType(id));
		trips.close();

		int height = map.getLayoutParams().height;
		View expand = ((ViewGroup) map.getParent()).getChildAt(1);
		expand.performClick();
		// The control beside the map toggles its height between 620 and the height the layout gave
		// it.
		assertEquals(620, map.getLayoutParams().height);
		expand.performClick();
		assertEquals(height, map.getLayoutParams().height);

		MenuBuilder menu = new MenuBuilder(card);
		card.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Creating the options menu fills in the count of visited places, two here, before any
		// page is opened.
		assertEquals("2", text(screen, R.id.textView7));
		menu.performItemAction(menu.getItem(0), 0); // "Luoghi visitati"
		assertEquals(View.VISIBLE, card.findViewById(R.id.scrollPoi).getVisibility());
		ViewGroup visited = (ViewGroup) card.findViewById(R.id.lista_dei_poi);
		assertEquals(2, visited.getChildCount());
		assertEquals("Duomo di Milano", text(visited.getChildAt(0), R.id.title));
		assertEquals("Museo del Novecento", text(visited.getChildAt(1), R.id.title));
		// a visited place marked favourite keeps its own database, where My world looks it up
		visited.getChildAt(0).findViewById(R.id.delete).performClick();
		// The first item of the row's dialog adds the place to the profile favourites, which
		// record the path of the shipped place database.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(Environment.getExternalStorageDirectory() + CostantStrings.PATH_DB + "db", new ProfileDatabase(ctx).getAllFavourite().get(0).getPoiDB());
		menu.performItemAction(menu.getItem(1), 0); // "Riepilogo"
		assertEquals(View.VISIBLE, card.findViewById(R.id.stats).getVisibility());

		card.onBackPressed();
		// Back returns RESULT_OK to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
		controller.pause().stop().destroy();
		// By the time the activity is destroyed, the map snapshot exists as a non-empty PNG named
		// after the trip id in the extras folder.
		assertTrue(new File(Environment.getExternalStorageDirectory() + CostantStrings.PATH_EXTRA + id + ".png").length() > 0);
	}

	@Test
	public void showsATripStoppedBeforeItsFirstFix() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		GPSDatabase db = new GPSDatabase(ctx, "1400068800000");
		db.open();
		// No rating and no fixes: only the distance row, the mode and the end time are saved.
		db.insertDistance();
		db.addTripType(0);
		db.insertFinish("1400068860000");
		db.close();
		SummaryCard card = Robolectric.buildActivity(SummaryCard.class,
				new Intent(ctx, SummaryCard.class).putExtra("ID", "1400068800000")).setup().get();
		assertEquals("0.00 km", text(card.findViewById(android.R.id.content), R.id.textView1));
		// With no fixes, the card draws neither the path nor the start and stop pins.
		assertEquals(0, ((MapView) card.findViewById(R.id.openmapview)).getOverlays().size());
	}

	/** Storage as the set-up leaves it, and a trip saved as the free tour and navigation save it. */
	static String trip(Context ctx, long start, long millis, double km, int mode, String weather, String... visited)
			throws Exception {
		// The folders come first, then copyAssets installs the place database, so that visited ids
		// resolve to names.
		FunctionForFile.createDirIfNotExists(CostantStrings.PATH_DB);
		FunctionForFile.createDirIfNotExists(CostantStrings.PATH_EXTRA);
		FunctionForFile.copyAssets(ctx);
		// The start time in milliseconds, as text, is the trip id that every later call passes.
		String id = start + "";
		GPSDatabase db = new GPSDatabase(ctx, id);
		db.open();
		db.insertDistance();
		db.addRating();
		db.insertRows("45.4642", "9.1916");
		db.insertRows("45.4705", "9.1795");
		db.updateDistance(km);
		db.addWeather("pioggia", weather, "288.15", "80");
		// Each visited place is an id!type pair, the same two values getPOI takes, so 1!monumenti
		// names the Duomo.
		for (String place : visited)
			db.addTotPoiVisited(id, place);
		db.addTripType(mode);
		// The end is the start plus the duration, which is how the card gets 00:30:00 from 1800000
		// ms.
		db.insertFinish((start + millis) + "");
		db.close();
		return id;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static int icon(View parent, int id) {
		// Like text(), this looks the view up under any parent, whether the content root or a list
		// row.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
