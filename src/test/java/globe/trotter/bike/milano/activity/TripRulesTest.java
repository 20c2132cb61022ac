/*
 * Checks three plain rules directly: FreeTour.distance in kilometres, StringFunctions.formatTime
 * for durations, and SummaryCard's private setImage. setImage is reached by reflection on an
 * activity made with new and never set up, so the test works only while that method needs no
 * window or resources beyond R ids.
 */
package globe.trotter.bike.milano.activity;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import globe.trotter.bike.milano.R;
import globe.trotter.utils.StringFunctions;

/** The arithmetic and mapping behind the free tour and the trip summary. */
@RunWith(RobolectricTestRunner.class)
public class TripRulesTest {

	@Test
	public void freeTourDistanceInKmFromLongitudeAndLatitude() {
		FreeTour tour = new FreeTour();
		// The arguments are the longitude and then the latitude of each point, so this spans one
		// degree of longitude at the equator.
		assertEquals(111.317, tour.distance(0, 0, 1, 0), 0.001); // a degree on the equator
		// The cosine of 60° is 0.5, which halves 111.317 to about 55.66.
		assertEquals(55.66, tour.distance(0, 60, 1, 60), 0.01); // half as much at 60° north
		assertEquals(1.1765, tour.distance(9.1916, 45.4642, 9.1795, 45.4705), 0.0005); // Duomo - Castello
		assertEquals(0.0, tour.distance(9.1916, 45.4642, 9.1916, 45.4642), 0);
	}

	@Test
	public void timeShownAsHoursMinutesSeconds() {
		assertEquals("00:00:00", StringFunctions.formatTime(0));
		assertEquals("01:02:03", StringFunctions.formatTime(3723000));
		// 37859999 ms is 10 h 30 min 59.999 s, and the milliseconds are dropped, not rounded.
		assertEquals("10:30:59", StringFunctions.formatTime(37859999));
		// 90061000 ms is 25 h 1 min 1 s, shown with the hour as 01.
		assertEquals("01:01:01", StringFunctions.formatTime(90061000)); // hours wrap at a day
	}

	@Test
	public void weatherIconForEachDaytimeCode() throws Exception {
		Method image = SummaryCard.class.getDeclaredMethod("setImage", String.class);
		image.setAccessible(true);
		SummaryCard card = new SummaryCard();
		// The night code 10n and null both fall back to the sunny icon, as any unlisted code
		// would.
		String[] codes = { "01d", "02d", "03d", "04d", "09d", "10d", "11d", "13d", "50d", "10n", null };
		int[] icons = { R.drawable.ic_weather_sunny, R.drawable.ic_weather_mostly_cloudy, R.drawable.ic_weather_cloudy,
				R.drawable.ic_weather_cloudy2, R.drawable.ic_weather_drizzle, R.drawable.ic_weather_slight_drizzle,
				R.drawable.ic_weather_thunderstorms, R.drawable.ic_weather_snow, R.drawable.ic_weather_haze,
				R.drawable.ic_weather_sunny, R.drawable.ic_weather_sunny };
		for (int i = 0; i < codes.length; i++)
			assertEquals(codes[i], icons[i], image.invoke(card, codes[i]));
	}
}
