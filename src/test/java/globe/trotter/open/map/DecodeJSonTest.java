/*
 * Feeds DecodeJSonDirections and DecodeJSonWeather hand-built JSON in the shape of the directions
 * and current-weather answers and checks their getters. The directions case has two legs with
 * three steps, one of them carrying a polyline. It covers summed distances, step order across legs
 * and the number of map points each step yields. The other cases cover a NOT_FOUND status and a
 * weather error answer, which must throw.
 */
package globe.trotter.open.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import globe.trotter.utils.RoutePoint;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The directions and weather answers as the web services document them. */
@RunWith(RobolectricTestRunner.class)
public class DecodeJSonTest {

	/**
	 * Builds one step object whose start is always 45.4655, 9.1918; only the end latitude varies.
	 * more is pasted before the closing brace, so when it isn't empty it must begin with a comma.
	 */
	private static String step(String text, int metres, double lat, String more) {
		return "{\"html_instructions\":\"" + text + "\",\"distance\":{\"text\":\"" + metres + " m\",\"value\":" + metres
				+ "},\"start_location\":{\"lat\":45.4655,\"lng\":9.1918},\"end_location\":{\"lat\":" + lat + ",\"lng\":9.1918}" + more + "}";
	}

	@Test
	public void directionsKeepEveryStepOfEveryLegInOrder() throws Exception {
		DecodeJSonDirections decode = new DecodeJSonDirections("{\"status\":\"OK\",\"routes\":[{\"legs\":["
				+ "{\"distance\":{\"text\":\"0.6 km\",\"value\":600},\"steps\":[" + step("Procedi in direzione <b>sud</b>", 400, 45.4619, "")
				+ "," + step("Svolta <b>a destra</b>", 200, 45.4619, ",\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}")
				+ "]},{\"distance\":{\"text\":\"0.5 km\",\"value\":500},\"steps\":[" + step("Svolta <b>a sinistra</b>", 500, 45.4664, "") + "]}]}]}");
		decode.decode();
		assertEquals(true, decode.getStatus());
		// The total must come from both legs: 600 + 500 m = 1.1 km.
		assertEquals("1.1 km", decode.getDistance());
		assertEquals(3, decode.getInstructions().size());
		RoutePoint first = decode.getInstructions().get(0);
		assertEquals("Procedi in direzione <b>sud</b>", first.getInstruction());
		// A step's point is its end_location, 45.4619, not the shared start 45.4655.
		assertEquals(45.4619, first.getLat(), 1e-9);
		assertEquals("400 m", first.getDistance());
		// getDistanceNumber is in kilometres: the 400 m value gives 0.4.
		assertEquals(0.4, first.getDistanceNumber(), 1e-9);
		assertEquals("Svolta <b>a sinistra</b>", decode.getInstructions().get(2).getInstruction());
		// both ends of a step without polyline, the three points of the documented polyline
		assertEquals(7, decode.getGeoPoints().size());
		// The 7 points are 2 for step one, 3 for step two's polyline and 2 for step three, so
		// indexes 2 and 4 are the polyline's first and third points. E6 values are degrees times a
		// million, so 38500000 is 38.5.
		assertEquals(38500000, decode.getGeoPoints().get(2).getLatitudeE6());
		assertEquals(-126453000, decode.getGeoPoints().get(4).getLongitudeE6());
	}

	@Test
	public void directionsNotFoundIsNoRoute() throws Exception {
		// A non-OK status with an empty routes list must give a false status and no instructions
		// rather than throw.
		DecodeJSonDirections decode = new DecodeJSonDirections("{\"status\":\"NOT_FOUND\",\"routes\":[]}");
		decode.decode();
		assertFalse(decode.getStatus());
		assertEquals(0, decode.getInstructions().size());
	}

	@Test
	public void weatherOfTheCurrentWeatherAnswer() throws Exception {
		DecodeJSonWeather weather = new DecodeJSonWeather("{\"coord\":{\"lon\":9.19,\"lat\":45.46},\"weather\":[{\"id\":800,"
				+ "\"main\":\"Clear\",\"description\":\"cielo sereno\",\"icon\":\"01d\"}],\"main\":{\"temp\":282.55,"
				+ "\"pressure\":1023,\"humidity\":100},\"name\":\"Milano\",\"cod\":200}");
		assertEquals("cielo sereno", weather.getWeather());
		assertEquals("01d", weather.getImg());
		// Temperature stays the Kelvin text 282.55 without conversion, and humidity is likewise
		// kept as text.
		assertEquals("282.55", weather.getTemp());
		assertEquals("100", weather.getUmid());
	}

	/**
	 * An error answer has no weather or main object, so the constructor itself must throw
	 * JSONException.
	 */
	@Test(expected = JSONException.class)
	public void weatherErrorAnswerIsRefused() throws Exception {
		new DecodeJSonWeather("{\"cod\":\"400\",\"message\":\"wrong latitude\"}");
	}
}
