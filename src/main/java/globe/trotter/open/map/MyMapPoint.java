/*
 * Immutable latitude and longitude pair with public final fields.
 */
package globe.trotter.open.map;

/**
 * The user's last position, in degrees.
 */
public class MyMapPoint {

	public final double lat;
	public final double lng;

	public MyMapPoint(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}
}
