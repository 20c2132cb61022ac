/*
 * Opens the place database that copyAssets installs, the first entry of
 * FunctionForFile.create_list, before each test, and queries it from the Duomo's coordinates. One
 * test checks that the radius reaches a given km in every direction. Another checks that each list
 * query returns over ten rows, nearest first. The third checks that getPOI finds a row by its id
 * and type. List rows return the longitude in getLatPOI and the latitude in getLngPOI, while
 * getPOI returns them the other way round; away() and the assertions follow both.
 */
package globe.trotter.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.FunctionForFile;

/** The place queries that the lists and maps rest on, on the shipped database, from the Duomo. */
@RunWith(RobolectricTestRunner.class)
public class POIDatabaseTest {

	/**
	 * The Duomo's latitude and longitude, as the strings the queries take.
	 */
	private static final String LAT = "45.4642", LNG = "9.1916";
	private POIDatabase db;

	@Before
	public void openShippedDatabase() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		FunctionForFile.createDirIfNotExists(CostantStrings.PATH_DB);
		FunctionForFile.copyAssets(context);
		db = new POIDatabase(context, FunctionForFile.create_list(context).get(0));
	}

	@Test
	public void boxReachesTheDistanceEveryWay() {
		List<String> ids = new ArrayList<String>();
		for (ObjectDB station : db.getAllBikeSharingPoint(LAT, LNG, 0.5))
			ids.add(station.getID() + "");
		// With 0.5 km, stations 0.44 and 0.49 km away are in, and those 0.55 and 0.59 km away are
		// out, whether west, south or east.
		assertTrue("Piazza Cordusio, 0.44 km west", ids.contains("229"));
		assertTrue("Via Festa del Perdono, 0.49 km south", ids.contains("226"));
		assertFalse("Piazza Velasca, 0.55 km south", ids.contains("230"));
		assertFalse("Piazza San Babila, 0.59 km east", ids.contains("231"));
	}

	@Test
	public void listsComeNearestFirstWithTheLongitudeAsLatPOI() {
		List<List<ObjectDB>> lists = new ArrayList<List<ObjectDB>>();
		lists.add(db.getAllBikeSharingPoint(LAT, LNG, 1));
		lists.add(db.getAllBikeLane(LAT, LNG, 1));
		lists.add(db.getTouristPlace(LAT, LNG, 1));
		lists.add(db.getAllPlaces(LAT, LNG, 1));
		for (List<ObjectDB> list : lists) {
			assertTrue(list.size() > 10);
			for (int i = 1; i < list.size(); i++)
				assertTrue(list.get(i).getName(), away(list.get(i - 1)) <= away(list.get(i)));
		}
		ObjectDB duomo = lists.get(2).get(0);
		// The Duomo itself comes first. The expected LNG-then-LAT order matches the swapped
		// getters of list rows.
		assertEquals("Duomo di Milano " + LNG + " " + LAT, duomo.getName() + " " + duomo.getLatPOI() + " " + duomo.getLngPOI());
		assertEquals("Museo del Duomo", lists.get(2).get(1).getName()); // the museums join the tourist places
		assertEquals("Via Santa Radegonda", lists.get(3).get(2).getName()); // the stations join the places
	}

	@Test
	public void getPOIReadsTheTableItsTypeNames() {
		String[][] cases = { { "1", "monumenti", "Duomo di Milano" }, { "112", "ISTITUTI", "Biblioteca Ambrosiana" },
				{ "307", "Arco reale", "Via Torino" }, { "201", "30", "Piazza del Duomo - Galleria" } };
		for (String[] c : cases) {
			ObjectDB place = db.getPOI(c[0], c[1]);
			// getPOI echoes back the type it was given, whether upper case or numeric.
			assertEquals(c[2] + " " + c[1], place.getName() + " " + place.getType());
		}
		ObjectDB duomo = db.getPOI("1", "monumenti");
		assertEquals(LAT + " " + LNG, duomo.getLatPOI() + " " + duomo.getLngPOI());
	}

	/** The queries' order: squared degree differences from the position. */
	private static double away(ObjectDB place) {
		// In list rows getLngPOI holds the latitude, so it is compared with LAT.
		double dLat = Double.parseDouble(place.getLngPOI()) - Double.parseDouble(LAT);
		double dLng = Double.parseDouble(place.getLatPOI()) - Double.parseDouble(LNG);
		// Squared degree differences are enough for ordering, so no kilometres are computed.
		return dLat * dLat + dLng * dLng;
	}
}
