package stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Replacement for the Directions web service (http://maps.googleapis.com/maps/api/directions/json),
 * which can't be reached here. It answers the service's documented JSON for the request's origin,
 * waypoints ("|" or "%7C" between points, "optimize:true" skipped) and destination. With no street
 * map, each stretch between consecutive points is walked as on a grid: along the meridian to the
 * next point's latitude, then along the parallel to it. One leg a stretch, one step a straight part,
 * each step's instruction naming the turn from the change of bearing, distances from the
 * coordinates. A point it can't read gives the status NOT_FOUND.
 */
public class DirectionsHost implements HttpHandler {

	private static final double EARTH_METRES = 6371008.8;
	private static final String[] HEADING = { "nord", "est", "sud", "ovest" };

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		List<double[]> points = new ArrayList<double[]>();
		try {
			points.add(point(q.get("origin")));
			if (q.get("waypoints") != null)
				for (String w : q.get("waypoints").split("\\|"))
					if (!w.startsWith("optimize:"))
						points.add(point(w));
			points.add(point(q.get("destination")));
		} catch (RuntimeException e) {
			StubServer.send(exchange, 200, "application/json",
					"{\"status\":\"NOT_FOUND\",\"routes\":[]}".getBytes("UTF-8"));
			return;
		}
		// Only the decimal format of km distances follows language. The instructions are always
		// Italian, whereas the real service writes them in the requested language.
		Locale lang = new Locale(q.get("language") == null ? "it" : q.get("language"));
		String mode = q.get("mode") == null ? "driving" : q.get("mode");
		// A fixed speed per mode, in metres per second, sets every duration. The real service
		// times a route by its roads.
		double speed = mode.equals("walking") ? 1.4 : mode.equals("bicycling") ? 4.2 : 8.3;

		StringBuilder legs = new StringBuilder();
		double before = Double.NaN;
		for (int i = 1; i < points.size(); i++) {
			double[] a = points.get(i - 1), b = points.get(i);
			double[][] corners = { a, { b[0], a[1] }, b };
			StringBuilder steps = new StringBuilder();
			long legMetres = 0;
			for (int k = 1; k < corners.length; k++) {
				long m = Math.round(metres(corners[k - 1], corners[k]));
				if (m == 0)
					continue;
				double bearing = bearing(corners[k - 1], corners[k]);
				steps.append(steps.length() == 0 ? "" : ",").append("{\"travel_mode\":\"")
						.append(mode.toUpperCase(Locale.US)).append("\",")
						.append(place(corners[k - 1], corners[k], m, speed, lang))
						.append(",\"html_instructions\":\"").append(instruction(before, bearing))
						.append("\",\"polyline\":{\"points\":\"")
						.append(polyline(corners[k - 1], corners[k]).replace("\\", "\\\\")).append("\"}}");
				before = bearing;
				legMetres += m;
			}
			legs.append(i == 1 ? "" : ",").append("{").append(place(a, b, legMetres, speed, lang))
					.append(",\"steps\":[").append(steps).append("]}");
		}
		// This route has no overview_polyline, bounds or waypoint_order, which the real service
		// puts in each route. Waypoints also keep the request's order even with optimize:true.
		String json = "{\"status\":\"OK\",\"routes\":[{\"summary\":\"\",\"legs\":[" + legs + "]}]}";
		StubServer.send(exchange, 200, "application/json", json.getBytes("UTF-8"));
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return q;
	}

	/** "lat,lng" in degrees; anything else throws. */
	private static double[] point(String text) {
		String[] p = text.split(",");
		double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
		if (p.length != 2 || !(Math.abs(lat) <= 90 && Math.abs(lng) <= 180))
			throw new IllegalArgumentException(text);
		return new double[] { lat, lng };
	}

	/** Distance, duration and both ends of a leg or step, as the service writes them. */
	private static String place(double[] from, double[] to, long m, double speed, Locale lang) {
		String text = m < 1000 ? m + " m" : String.format(lang, "%.1f km", m / 1000.0);
		long s = Math.round(m / speed);
		return String.format(Locale.US, "\"distance\":{\"text\":\"%s\",\"value\":%d},"
				+ "\"duration\":{\"text\":\"%d min\",\"value\":%d},"
				+ "\"start_location\":{\"lat\":%.6f,\"lng\":%.6f},\"end_location\":{\"lat\":%.6f,\"lng\":%.6f}",
				text, m, Math.max(1, (s + 30) / 60), s, from[0], from[1], to[0], to[1]);
	}

	/** The first step heads off; the others turn by the change of bearing from the step before. */
	private static String instruction(double before, double bearing) {
		String heading = "in direzione <b>" + HEADING[(int) Math.round(bearing / 90) % 4] + "</b>";
		if (Double.isNaN(before))
			return "Procedi " + heading;
		double turn = (bearing - before + 540) % 360 - 180;
		if (Math.abs(turn) < 30)
			return "Prosegui dritto " + heading;
		return "Svolta <b>" + (turn > 0 ? "a destra" : "a sinistra") + "</b> " + heading;
	}

	private static double metres(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
				* Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_METRES * Math.asin(Math.sqrt(h));
	}

	/** Initial bearing, degrees clockwise from north. */
	private static double bearing(double[] a, double[] b) {
		double f1 = Math.toRadians(a[0]), f2 = Math.toRadians(b[0]), dl = Math.toRadians(b[1] - a[1]);
		double y = Math.sin(dl) * Math.cos(f2);
		double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/** Encoded polyline: deltas in 1e-5 degrees, zig-zag signed, 5 bits a character plus 63. */
	private static String polyline(double[] from, double[] to) {
		StringBuilder s = new StringBuilder();
		long lat = 0, lng = 0;
		for (double[] p : new double[][] { from, to }) {
			long la = Math.round(p[0] * 1e5), ln = Math.round(p[1] * 1e5);
			for (long v : new long[] { la - lat, ln - lng }) {
				v = v < 0 ? ~(v << 1) : v << 1;
				for (; v >= 0x20; v >>= 5)
					s.append((char) ((0x20 | (v & 0x1f)) + 63));
				s.append((char) (v + 63));
			}
			lat = la;
			lng = ln;
		}
		return s.toString();
	}
}
