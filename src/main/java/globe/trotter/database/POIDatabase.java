/*
 * Reads and deletes point-of-interest rows in an SQLite file named by the caller, in tables that
 * the empty onCreate never creates. Each proximity query turns a center position and a distance
 * into a latitude/longitude box, keeps rows strictly inside it, orders them by squared degree
 * distance to the center, nearest first, and maps them into ObjectDB objects. getPOI and deletePOI
 * pick one of four tables from a type string using the same ordered tests, with bike sharing as
 * the fallback. Every method opens the database through the helper and closes it before returning,
 * so no connection is held between calls.
 */
package globe.trotter.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class POIDatabase extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Table name
	private static final String MUSEI_POI = "musei_opendata";
	private static final String TOURIST_POI = "tourist_poi";
	private static final String BIKE_SHARING = "bike_sharing";
	private static final String BIKE_LANE = "ciclabili";



	/**
	 * Passes a null cursor factory, so the platform default cursors are used; the version stays 1
	 * for every file opened this way.
	 */
	public POIDatabase(Context context, String DatabaseName) {
		super(context, DatabaseName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Gives radians for Math.cos; for example, 45 degrees becomes about 0.7854.
	 */
	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	/**
	 * Gets info from a single POI  
	 */
	public ObjectDB getPOI(String ctID, String type) {

		SQLiteDatabase db = this.getReadableDatabase();

		String where = "_id = ?"; 

		String selectQuery;

		// The tests run in order and are case-sensitive, so a type containing "mon" goes to the
		// tourist table even if it also contains "MUSEI". A type matching none of them, including
		// an empty string, falls through to bike sharing. A null type throws NullPointerException.
		if (type.contains("mon") || type.contains("musei") || type.contains("borghi")) {
			selectQuery = "SELECT _id, Latitude, Longitude, Nome, Altro, Tipo FROM " + TOURIST_POI + " WHERE " + where;
			Log.w("TYPE 1", TOURIST_POI);
		}
		else if (type.contains("ISTITUTI") || type.contains("MUSEI") || type.contains("SEDI"))
		{
			// Every branch selects six columns in the same order: id, latitude, longitude, then
			// three fields specific to the table. That lets the mapping below read indices 0 to 5
			// whichever table was chosen.
			selectQuery = "SELECT _id, Latitude, Longitude, Denominaz, Indirizzo, Tipologia FROM " + MUSEI_POI + " WHERE " + where;			
			Log.w("TYPE 2", MUSEI_POI);		
		}
		else if (type.equals("Arco reale") || type.equals("Facilities"))
		{
			selectQuery = "SELECT _id, Latitude, Longitude, NomeVia, Sede, Tipologia FROM " + BIKE_LANE + " WHERE " + where;			
		}
		else
		{
			selectQuery = "SELECT _id, Latitude, Longitude, Indirizzo, Localiz, Stalli FROM " + BIKE_SHARING + " WHERE " + where;			
		}

		// The id is bound as a query argument rather than pasted into the SQL text.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { ctID });

		ObjectDB contact = null;

		// Only the first matching row is read; with no match the method returns null. Column 0
		// goes through Integer.parseInt, so an id that is not an integer throws
		// NumberFormatException.
		if (cursor != null && cursor.moveToFirst())
		{
			contact = new ObjectDB();
			contact.setID(Integer.parseInt(cursor.getString(0)));
			contact.setLatPOI(cursor.getString(1));
			contact.setLngPOI(cursor.getString(2));
			contact.setName(cursor.getString(3));
			contact.setOther(cursor.getString(4));
			contact.setType(cursor.getString(5));

		}
		cursor.close();  
		db.close();              
		return contact;
	}




	/**
	 * Gets all the bike lane in a specific distance from the current location
	 */
	public List<ObjectDB> getAllBikeLane(String mid_lat, String mid_lng, double distance) {

		// Bounding box around the given position, about 69 miles per degree
		double lng_min = Double.parseDouble(mid_lng) - ((0.609344 * distance) / Math.abs(Math.cos(deg2rad(Double.parseDouble(mid_lat)))*69));
		// At latitude 60 the cosine is 0.5, so distance 10 gives a half-width of 6.09344 / 34.5,
		// about 0.1766 degrees, twice the half-height.
		double lng_max = Double.parseDouble(mid_lng) + ((0.609344 * distance) / Math.abs(Math.cos(deg2rad(Double.parseDouble(mid_lat)))*69));
		// Half-height of the box in degrees. For distance 10 it is 6.09344 / 69, about 0.0883
		// degrees on each side. The longitude bounds above also divide by the latitude's cosine, so
		// the box grows wider as that cosine shrinks.
		double lat_min = Double.parseDouble(mid_lat) - (0.609344 * distance) / 69;
		double lat_max = Double.parseDouble(mid_lat) + (0.609344 * distance) / 69;

		// The comparisons are strict, so a row lying exactly on an edge of the box is left out.
		String where = "latitude > " + lat_min + 
				" AND latitude < " + lat_max + 
				" AND longitude > " + lng_min					
				+ " AND longitude < " + lng_max;

		Log.i("QUERY WHERE", where);

		List<ObjectDB> lista = new ArrayList<ObjectDB>();

		// GROUP BY NomeVia keeps one row per street name, and SQLite picks which row stands for
		// each group. The ordering is plain squared difference in degrees, with no cosine scaling.
		// For center (45, 9), a row at (45.01, 9.02) scores 0.0001 + 0.0004 = 0.0005. The center
		// strings are pasted into the SQL text, so they must be numeric text; parseDouble above
		// throws first if they are not.
		String selectQuery = "SELECT * FROM " + BIKE_LANE +
				" WHERE " + where +
				" GROUP BY NomeVia" +
				" ORDER BY (((" + mid_lng + "-longitude)*(" + mid_lng + "-longitude)) + ((" + mid_lat + "-latitude)*(" + mid_lat + "-latitude))) ASC";

		SQLiteDatabase db = this.getWritableDatabase();

		// No selection arguments, because every value is already written into the SQL text.
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ObjectDB contact = new ObjectDB();
				// SELECT * makes these indices follow the table's stored column order, so changing
				// that order changes what each setter receives.
				contact.setID(Integer.parseInt(cursor.getString(0))); //ID
				contact.setLatPOI(cursor.getString(9)); //lat_poi
				contact.setLngPOI(cursor.getString(8)); //lng_poi
				contact.setName(cursor.getString(5)); //name
				contact.setOther(cursor.getString(7)); //other
				contact.setType(cursor.getString(6)); //type


				// Adding contact to list
				lista.add(contact);
			} while (cursor.moveToNext());
		}

		cursor.close();  
		db.close();              
		// return contact list
		return lista;
	}


	/***
	 * Gets the tourist places and museums within the given distance from the given position
	 **/

	public List<ObjectDB> getTouristPlace(String mid_lat, String mid_lng, double distance) {

		double lng_min = Double.parseDouble(mid_lng) - ((0.609344 * distance) / Math.abs(Math.cos(deg2rad(Double.parseDouble(mid_lat)))*69));
		double lng_max = Double.parseDouble(mid_lng) + ((0.609344 * distance) / Math.abs(Math.cos(deg2rad(Double.parseDouble(mid_lat)))*69));
		double lat_min = Double.parseDouble(mid_lat) - (0.609344 * distance) / 69;
		double lat_max = Double.parseDouble(mid_lat) + (0.609344 * distance) / 69;

		String where = "latitude > " + lat_min + 
				" AND latitude < " + lat_max + 
				" AND longitude > " + lng_min					
				+ " AND longitude < " + lng_max;
		List<ObjectDB> lista = new ArrayList<ObjectDB>();
		// The two subqueries list name, id, other, type, longitude and latitude in the same order
		// so UNION can stack them. UNION also drops rows that are identical in all six columns.
		String TOURIST_POI_QUERY = "SELECT Nome, _id, Altro, Tipo, Longitude, Latitude FROM " + TOURIST_POI + " WHERE " + where;
		String MUSEI_POI_QUERY = "SELECT Denominaz, _id, Indirizzo, Tipologia, Longitude, Latitude FROM " + MUSEI_POI + " WHERE " + where;

		// The outer ORDER BY refers to the column names of the first subquery, which SQLite
		// matches without regard to case.
		String selectQuery = "SELECT * FROM (" + TOURIST_POI_QUERY  + " UNION " + MUSEI_POI_QUERY+ ") ORDER BY (((" + mid_lng + "-longitude)*(" + mid_lng + "-longitude)) + ((" + mid_lat + "-latitude)*(" + mid_lat + "-latitude))) ASC";


		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ObjectDB contact = new ObjectDB();
				contact.setID(Integer.parseInt(cursor.getString(1))); //ID
				contact.setLatPOI(cursor.getString(4)); //lat_poi
				contact.setLngPOI(cursor.getString(5)); //lng_poi
				contact.setName(cursor.getString(0)); //name
				contact.setOther(cursor.getString(2)); //other
				contact.setType(cursor.getString(3)); //type

				// Adding contact to list
				lista.add(contact);
			} while (cursor.moveToNext());
		}

		cursor.close();  
		db.close();              
		// return contact list
		return lista;
	}


	/**
	 * Gets the tourist places and bike sharing points within the given distance from the given position
	 */
	public List<ObjectDB> getAllPlaces(String mid_lat, String mid_lng, double distance) {

		double lng_min = Double.parseDouble(mid_lng) - ((0.609344 * distance) / Math.abs(Math.cos(deg2rad(Double.parseDouble(mid_lat)))*69));
		double lng_max = Double.parseDouble(mid_lng) + ((0.609344 * distance) / Math.abs(Math.cos(deg2rad(Double.parseDouble(mid_lat)))*69));
		double lat_min = Double.parseDouble(mid_lat) - (0.609344 * distance) / 69;
		double lat_max = Double.parseDouble(mid_lat) + (0.609344 * distance) / 69;

		String where = "latitude > " + lat_min + 
				" AND latitude < " + lat_max + 
				" AND longitude > " + lng_min					
				+ " AND longitude < " + lng_max;

		List<ObjectDB> lista = new ArrayList<ObjectDB>();

		// Localiz fills the "other" position and Stalli the "type" position, so bike sharing rows
		// carry their Stalli value through setType.
		String BIKE_SHARING_QUERY = "SELECT indirizzo, _id, Localiz, Stalli, Longitude, Latitude " +
				"  FROM " + BIKE_SHARING + " WHERE " + where;
		String TOURIST_POI_QUERY = "SELECT Nome, _id, Altro, Tipo, Longitude, Latitude " +
				"   FROM " + TOURIST_POI + " WHERE " + where;


		// Combines tourist and bike sharing rows, with no museums, under the same box,
		// de-duplication and nearest-first ordering as getTouristPlace.
		String selectQuery = "SELECT * FROM (" + TOURIST_POI_QUERY + " UNION " + BIKE_SHARING_QUERY
				+ ") ORDER BY (((" + mid_lng + "-longitude)*(" + mid_lng + "-longitude)) + ((" + mid_lat + "-latitude)*(" + mid_lat + "-latitude))) ASC";

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ObjectDB contact = new ObjectDB();
				contact.setID(Integer.parseInt(cursor.getString(1))); //ID
				contact.setLatPOI(cursor.getString(4)); //lat_poi
				contact.setLngPOI(cursor.getString(5)); //lng_poi
				contact.setName(cursor.getString(0)); //name
				contact.setOther(cursor.getString(2)); //other
				contact.setType(cursor.getString(3)); //type

				// Adding contact to list
				lista.add(contact);
			} while (cursor.moveToNext());
		}

		cursor.close();  
		db.close();              
		// return contact list
		return lista;
	}


	/**
	 * Gets the bike sharing points within the given distance from the given position
	 */
	public List<ObjectDB> getAllBikeSharingPoint(String mid_lat, String mid_lng, double distance) {

		double lng_min = Double.parseDouble(mid_lng) - ((0.609344 * distance) / Math.abs(Math.cos(deg2rad(Double.parseDouble(mid_lat)))*69));
		double lng_max = Double.parseDouble(mid_lng) + ((0.609344 * distance) / Math.abs(Math.cos(deg2rad(Double.parseDouble(mid_lat)))*69));
		double lat_min = Double.parseDouble(mid_lat) - (0.609344 * distance) / 69;
		double lat_max = Double.parseDouble(mid_lat) + (0.609344 * distance) / 69;

		String where = "latitude > " + lat_min + 
				" AND latitude < " + lat_max + 
				" AND longitude > " + lng_min					
				+ " AND longitude < " + lng_max;

		Log.i("QUERY WHERE", where);

		List<ObjectDB> lista = new ArrayList<ObjectDB>();
		// There is no GROUP BY here, so every bike sharing row inside the box is returned, nearest
		// first.
		String selectQuery = "SELECT * FROM " + BIKE_SHARING +
				" WHERE " + where +
				" ORDER BY (((" + mid_lng + "-longitude)*(" + mid_lng + "-longitude)) + ((" + mid_lat + "-latitude)*(" + mid_lat + "-latitude))) ASC";

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ObjectDB contact = new ObjectDB();
				contact.setID(Integer.parseInt(cursor.getString(1))); //ID
				contact.setLatPOI(cursor.getString(7)); //lat_poi
				contact.setLngPOI(cursor.getString(6)); //lng_poi
				contact.setName(cursor.getString(0)); //name
				contact.setOther(cursor.getString(2)); //other
				contact.setType(cursor.getString(5)); //type

				// Adding contact to list
				lista.add(contact);
			} while (cursor.moveToNext());
		}

		cursor.close();  
		db.close();              
		// return contact list
		return lista;
	} 

	public void deletePOI(String poi_db,String ctID, String type){

		
		String deleteQuery;

	// The table is chosen from type by the same ordered tests as getPOI, so a type falling through
	// every test deletes from bike sharing.
	if (type.contains("mon") || type.contains("musei") || type.contains("borghi")) {
			poi_db = TOURIST_POI;
			Log.w("TYPE 1", TOURIST_POI);
		}
		else if (type.contains("ISTITUTI") || type.contains("MUSEI") || type.contains("SEDI"))
		{
			poi_db = MUSEI_POI;			
			Log.w("TYPE 2", MUSEI_POI);		
		}
		else if (type.equals("Arco reale") || type.equals("Facilities"))
		{
			poi_db = BIKE_LANE;			
		}
		else
		{
			poi_db = BIKE_SHARING;			
		} 
		
		SQLiteDatabase db = this.getWritableDatabase();

		deleteQuery = "DELETE FROM "+poi_db+" WHERE _id = ?";
		
		Log.w("QUERY DELETE", deleteQuery);

		// The id is bound as an argument. execSQL reports no row count, so a missing id silently
		// deletes nothing.
		db.execSQL(deleteQuery, new Object[] { ctID });
		
		db.close();

	}
}
