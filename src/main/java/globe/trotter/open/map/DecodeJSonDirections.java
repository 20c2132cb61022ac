/*
 * Parses a directions response in three steps: construct it with the JSON text, call decode, then
 * read the getters. The getters stay empty before decode, or when the status is not OK. Each step
 * adds one RoutePoint and extends a single shared point list, taken from its encoded polyline or
 * else from its start and end. The legs' lengths in metres add up to the total distance string.
 */
package globe.trotter.open.map;

import globe.trotter.utils.RoutePoint;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Reads a directions web service answer (JSON). Of the first route it keeps every step of every
 * leg in order: the path as points, one RoutePoint a step, and the whole length as text.
 */
public class DecodeJSonDirections {

	private String json;
	private boolean status = false;
	private ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
	private ArrayList<RoutePoint> instructions = new ArrayList<RoutePoint>();
	private String distance = "";

	public DecodeJSonDirections(String json) {
		this.json = json;
	}

	/**
	 * Only a "status" of "OK" makes a route; any other status leaves the lists empty.
	 */
	public void decode() throws JSONException {
		JSONObject root = new JSONObject(json);
		status = root.getString("status").equals("OK");
		if (!status)
			return;

		// Only the first route is read; a missing or empty routes array throws JSONException to
		// the caller.
		JSONArray legs = root.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
		int metres = 0;
		for (int i = 0; i < legs.length(); i++) {
			JSONObject leg = legs.getJSONObject(i);
			metres += leg.getJSONObject("distance").getInt("value");
			JSONArray steps = leg.getJSONArray("steps");
			for (int j = 0; j < steps.length(); j++) {
				JSONObject step = steps.getJSONObject(j);
				JSONObject start = step.getJSONObject("start_location");
				JSONObject end = step.getJSONObject("end_location");
				JSONObject length = step.getJSONObject("distance");
				// The step's point is where it ends, that is where the next instruction applies.
				// Its length in km is compared with distances in km.
				instructions.add(new RoutePoint(end.getDouble("lat"), end.getDouble("lng"),
						step.getString("html_instructions"), length.getString("text"),
						length.getInt("value") / 1000.0));
				if (step.has("polyline")) {
					decodePolyline(step.getJSONObject("polyline").getString("points"));
				} else {
					geoPoints.add(new GeoPoint(start.getDouble("lat"), start.getDouble("lng")));
					geoPoints.add(new GeoPoint(end.getDouble("lat"), end.getDouble("lng")));
				}
			}
		}
		// Under a kilometre the distance shows whole metres, such as 850 m; otherwise one decimal
		// of km, so 12345 m gives 12.3 km.
		if (metres < 1000)
			distance = metres + " m";
		else
			distance = new DecimalFormat("#0.0").format(metres / 1000.0) + " km";
	}

	/**
	 * Encoded polyline: each value is a delta in 1e-5 degrees, zig-zag signed, in 5-bit chunks
	 * plus 63, the 0x20 bit telling that another chunk follows. Latitude comes before longitude.
	 */
	private void decodePolyline(String encoded) {
		// lat and lng carry over from point to point because each pair is a delta from the
		// previous one; they start again at zero for every step's polyline.
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int b, shift = 0, result = 0;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// Zig-zag decoding: a set low bit means negative, so result 3 gives ~1 = -2 and
				// result 4 gives 2.
				delta[k] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			// The sum is in 1e-5 degrees; times 10 gives the microdegrees taken by osmdroid's int
			// GeoPoint constructor, so 4546420 becomes 45.4642.
			geoPoints.add(new GeoPoint(lat * 10, lng * 10));
		}
	}

	public boolean getStatus() {
		return status;
	}

	public ArrayList<GeoPoint> getGeoPoints() {
		return geoPoints;
	}

	public ArrayList<RoutePoint> getInstructions() {
		return instructions;
	}

	public String getDistance() {
		return distance;
	}
}
