/*
 * Mutable holder that GPSDatabase fills from query cursors and hands back in lists or alone. Each
 * setter stores its value unchanged for the matching getter, so fields a query never sets stay
 * null, or 0 for the ints. Which fields carry data depends on the query that built the object.
 */
package globe.trotter.database;

/**
 *PER PARSEGGIARE I VALORI DEL DATABASE
 *
 */
public class ObjectDB {
	/* Generali */
    private String NAME;
	private String CITY;
	private String OTHER;
	private String TYPE;
	
	/* Coordinate */
	private String LNG_POI;
	private String LAT_POI;
	private String LNG_CITY;
	private String LAT_CITY;
	
	/* Meteo */
	private String TEMP;
	private String UMID;
	
	/* Database */
	private String POI_ID; 
	private String POI_TYPE;
	private String POI_DB;
	
	/* ID */
	private int ID;
	
	private int GENERIC_INT;
	
	/**
	 * getAllTrip stores the trip's rating here, not a row id.
	 */
	public void setID(int id) {
		ID = id;
	}
	public void setPoiDB(String poi_db) {
		POI_DB = poi_db;
	}
	public void setPoiID(String poi_id) {
		POI_ID = poi_id;
	}
	public void setPoiType(String poi_type) {
		POI_TYPE = poi_type;
	}
	/**
	 * getTrip sets only these two coordinates, one object per stored location row, as text.
	 */
	public void setLatPOI(String lat_poi) {
		LAT_POI = lat_poi;
	}
	public void setLngPOI(String lng_poi) {
		LNG_POI = lng_poi;
	}
	public void setLatCity(String lat_city) {
		LAT_CITY = lat_city;
	}
	public void setLngCity(String lng_city) {
		LNG_CITY = lng_city;
	}
	
	public void setCity(String city) {
		CITY = city;
	}
	public void setName(String name) {
		NAME = name;
	}
	/**
	 * getWeather puts the icon here, while getAllTrip puts the trip distance, so the meaning
	 * depends on the caller.
	 */
	public void setOther(String other) {
		OTHER = other;
	}
	
	public void setType(String type) {
		TYPE = type;
	}
	/**
	 * If the trip has no weather row, getWeather never calls these setters and both stay null.
	 */
	public void setTemp(String temp) {
		TEMP = temp;
	}
	public void setUmid(String umid) {
		UMID = umid;
	}
	public int getID() {
		return ID;
	}
	public String getPoiDB() {
		return POI_DB;
	}
	public String getPoiID() {
		return POI_ID;
	}
	public String getPoiType() {
		return POI_TYPE;
	}
	public String getLatPOI() {
		return LAT_POI;
	}
	public String getLngPOI() {
		return LNG_POI;
	}
	public String getLatCity() {
		return LAT_CITY;
	}
	public String getLngCity() {
		return LNG_CITY;
	}
	public String getCity() {
		return CITY;
	}
	public String getName() {
		return NAME;
	}
	public String getType() {
		return TYPE;
	}
	public String getOther() {
		return OTHER;
	}
	public String getTemp() {
		return TEMP;
	}
	public String getUmid() {
		return UMID;
	}
	/**
	 * getAllTrip fills this with the trip mode code.
	 */
	public int getGENERIC_INT() {
		return GENERIC_INT;
	}
	public void setGENERIC_INT(int genericInt) {
		GENERIC_INT = genericInt;
	}
	
	

}
