/*
 * Immutable value filled by the directions decoder, one for each step; every field is set in the
 * constructor and only read afterwards.
 */
package globe.trotter.utils;

/**
 * One step of a route: the point where it ends, its instruction (HTML), its length
 * as text for display and as a number in km.
 */
public class RoutePoint {

	private double lat;
	private double lng;
	private String instruction;
	private String distance;
	/**
	 * Length in km as a double for arithmetic (1250 m gives 1.25), while distance holds the
	 * display text.
	 */
	private double distanceNumber;

	public RoutePoint(double lat, double lng, String instruction, String distance, double distanceNumber) {
		this.lat = lat;
		this.lng = lng;
		this.instruction = instruction;
		this.distance = distance;
		this.distanceNumber = distanceNumber;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getInstruction() {
		return instruction;
	}

	public String getDistance() {
		return distance;
	}

	public double getDistanceNumber() {
		return distanceNumber;
	}
}
