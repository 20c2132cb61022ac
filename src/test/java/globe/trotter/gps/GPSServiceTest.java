/*
 * Tests GPSService under Robolectric: once created and started, the service must rebroadcast a
 * simulated GPS fix with its broadcast action every ten seconds. Destroying it must stop both the
 * broadcasts and its location listener. The main looper is advanced by hand, so service time
 * passes only where the test calls idleFor.
 */
package globe.trotter.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

/** The GPS service, started by another component. */
@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {

	@Test
	public void broadcastsTheLastFixEveryTenSecondsUntilDestroyed() {
		Application app = RuntimeEnvironment.getApplication();
		// startCommand(0, 1) delivers onStartCommand with no flags and start id 1, so the service
		// is both created and started before any fix arrives.
		ServiceController<GPSService> service = Robolectric.buildService(GPSService.class).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.4642);
		fix.setLongitude(9.1916);
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.simulateLocation(fix);

		// The first broadcast must appear within one second of the fix, carrying latitude and
		// longitude as string extras.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, sent(app).size());
		assertEquals("45.4642", sent(app).get(0).getStringExtra("lat"));
		assertEquals("9.1916", sent(app).get(0).getStringExtra("lng"));
		// The first tick came within the first second, so 20 more seconds (up to 21 s) bring ticks
		// at about 10 s and 20 s: three broadcasts in all.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(3, sent(app).size());

		service.destroy();
		// If the timer outlived destroy, thirty idle seconds would add three more broadcasts, so
		// the count must stay at three.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(3, sent(app).size());
		// the destroyed service no longer takes location updates
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}

	/**
	 * Keeps only the intents with GPSService.BROADCAST_ACTION from Robolectric's record of the
	 * application's broadcasts. Walking backwards lets remove(i) run without shifting the indexes
	 * still to visit.
	 */
	private static List<Intent> sent(Application app) {
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		for (int i = all.size() - 1; i >= 0; i--)
			if (!GPSService.BROADCAST_ACTION.equals(all.get(i).getAction()))
				all.remove(i);
		return all;
	}
}
