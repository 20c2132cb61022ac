/*
 * Saves four trips the way the free tour does, through trip(), then changes one of them and
 * queries them all through a handle opened on the first id. Each trip runs insertDistance,
 * addRating, the fixes, addTripType and insertFinish in that order, and writes a start fix only
 * when it has steps. A fifth trip, saved after the queries through its own handle, must show up in
 * the longest-trip result of the handle still open.
 */
package globe.trotter.database;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The trip queries the summary, the trips list and the profile counts rest on. */
@RunWith(RobolectricTestRunner.class)
public class GPSDatabaseTest {

	@Test
	public void tripsOver20MetresListedAndCounted() {
		// saved as the free tour saves them: km in steps, then mode and end time
		trip("1000", 3600000, 1, 0.5, 1.0); // 1.5 km in an hour, walked
		trip("2000", 600000, 0, 0.02); // 20 m: not a trip
		trip("3000", 60000, 0, 0.015); // 15 m: in the total km, not a trip
		trip("4000", 60000, 0); // no fix: not a trip, its time still counts
		GPSDatabase db = open("1000"); // a later change of vote and mode, two visits
		db.updateRating(5);
		db.updateTripType(0);
		db.addTotPoiVisited("1000", "1!monumenti");
		db.addTotPoiVisited("1000", "1!monumenti");

		List<ObjectDB> trips = db.getAllTrip();
		// Only trips over 20 m are listed. Exactly 0.02 km is left out, so the bound is strict.
		assertEquals(1, trips.size());
		assertEquals("1000", trips.get(0).getName());
		assertEquals(1.5, Double.parseDouble(trips.get(0).getOther()), 1e-9);
		assertEquals(5, trips.get(0).getID()); // the vote
		assertEquals(0, trips.get(0).getGENERIC_INT()); // the mode
		assertEquals(1, db.getTotalJourney());
		// The total still adds every trip: 1.5 + 0.02 + 0.015 = 1.535, with the trip that has no
		// fix adding nothing.
		assertEquals(1.535, Double.parseDouble(db.getTotalDistance()), 1e-9);
		assertEquals("1.5", db.getLongestTrip().split("!")[1]);
		assertEquals(3600000 + 600000 + 60000 + 60000, Long.parseLong(db.getTotalTime()));
		// The end time is the id plus the duration: 1000 + 3600000.
		assertEquals("3601000", db.getTimeEnd("1000"));
		assertEquals(3, db.getTrip("1000").size()); // the first fix and one a step
		assertEquals("2", db.getTotPoiVisited("1000"));
		// Across all trips, the two visits to the same place count as one.
		assertEquals("1", db.getTotPoiVisited());
		trip("5000", 60000, 0, 2.5); // a longer trip saved later is the longest, with its own id
		assertEquals("5000!2.5", db.getLongestTrip());
	}

	private static GPSDatabase open(String id) {
		GPSDatabase db = new GPSDatabase(RuntimeEnvironment.getApplication(), id);
		db.open();
		return db;
	}

	private static void trip(String id, long millis, int mode, double... steps) {
		GPSDatabase db = open(id);
		db.insertDistance();
		db.addRating();
		// A trip with no steps gets no fix at all, not even a start.
		if (steps.length > 0)
			db.insertRows("45.4642", "9.1916");
		for (double km : steps) {
			db.insertRows("45.47", "9.18");
			// Each step's km is added to the trip: 0.5 and then 1.0 give the 1.5 read back.
			db.updateDistance(km);
		}
		db.addTripType(mode);
		db.insertFinish((Long.parseLong(id) + millis) + "");
		db.close();
	}
}
