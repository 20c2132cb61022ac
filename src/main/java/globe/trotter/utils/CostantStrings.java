/*
 * Shared constants: storage paths for the database, extra files and map tiles, plus the tags
 * naming the four kinds of map content.
 */
package globe.trotter.utils;

public class CostantStrings {
	public static String PATH_DB="/data/data/GlobeTrotterBike/";
	public static String PATH_EXTRA="/data/data/GlobeTrotterBike/extras/";
	public static String PATH_MAPS="osmdroid/tiles/Mapnik";
	public static String PATH_MAPS_ROOT="/osmdroid/";

	public static String BIKE_SHARING ="BIKE_SHARING";
	public static String BIKE_LANE = "BIKE_LANE";
	public static String POI = "POI";
	public static String BIKE_SHARING_AND_POI = "BIKE_SHARING_AND_POI";



}
