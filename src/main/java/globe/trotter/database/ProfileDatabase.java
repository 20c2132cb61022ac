package globe.trotter.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One file holds the profile, favourite, worst and journey tables. Every method opens and closes
 * its own connection, so no handle is kept between calls.
 */
public class ProfileDatabase extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;
	// Database Name
	private static final String DATABASE_NAME = "profile_database";
	// Table name
	private static final String PROFILE_TABLE = "profile";
	private static final String FAVOURITE_TABLE = "favourite";
	private static final String WORST_TABLE = "worst";
	private static final String JOURNEY_TABLE = "journey";
	// Primary key column name
	private static final String KEY_ID = "_id";

	public ProfileDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// IF NOT EXISTS makes it harmless to run this again from onUpgrade, or on a file that
		// already has the tables.
		String PROFILE_TB = "CREATE TABLE IF NOT EXISTS "+PROFILE_TABLE+"("
				+KEY_ID+" INTEGER PRIMARY KEY, name_1 TEXT, name_2 TEXT, mail TEXT, my_lat TEXT, my_lng TEXT)";

		db.execSQL(PROFILE_TB);

		String FAVOURITE_TB = "CREATE TABLE IF NOT EXISTS "+FAVOURITE_TABLE+"("
				+KEY_ID+" INTEGER PRIMARY KEY, poi_db TEXT, poi_ID TEXT, poi_type TEXT, lat_poi TEXT, lng_poi TEXT, lat_city TEXT, lng_city TEXT, city_name TEXT)";

		db.execSQL(FAVOURITE_TB);

		String WORST_TB = "CREATE TABLE IF NOT EXISTS "+WORST_TABLE+"("
				+KEY_ID+" INTEGER PRIMARY KEY, poi_db TEXT, poi_ID TEXT, poi_type TEXT, lat_poi TEXT, lng_poi TEXT, lat_city TEXT, lng_city TEXT, city_name TEXT)";

		db.execSQL(WORST_TB);

		String JOURNEY_TB = "CREATE TABLE IF NOT EXISTS "+JOURNEY_TABLE+"("
				+KEY_ID+" INTEGER PRIMARY KEY, lat_city TEXT, lng_city TEXT, city_name TEXT, date TEXT)";

		db.execSQL(JOURNEY_TB);
	}

	/**
	 * Raising DATABASE_VERSION drops all four tables, erasing every saved profile, favourite,
	 * worst entry and journey.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS "+PROFILE_TABLE);
		db.execSQL("DROP TABLE IF EXISTS "+FAVOURITE_TABLE);
		db.execSQL("DROP TABLE IF EXISTS "+WORST_TABLE);
		db.execSQL("DROP TABLE IF EXISTS "+JOURNEY_TABLE);
		// Create tables again
		onCreate(db);
	}

	/*
	 * Save the user information into the database
	 * 
	 * @param name_1 First name of the user
	 * @param name_2 Second name of the user
	 * @param mail User mail
	 * @param my_lat Latitude of the user
	 * @param my_lng Longitude of the user
	 */

	public void addProfile(String name_1, String name_2, String mail, String my_lat, String my_lng) { 
		SQLiteDatabase db = this.getWritableDatabase();

		// There is no uniqueness rule, so every call adds another profile row, and getProfileCount
		// reports them all.
		ContentValues values = new ContentValues();
		values.put("name_1", name_1);
		values.put("name_2", name_2);
		values.put("mail", mail);
		values.put("my_lat", my_lat);
		values.put("my_lng", my_lng);
		// Inserting Row
		db.insert(PROFILE_TABLE, null, values);
		db.close(); // Closing database connection
	}

	/*
	 * Save into the database the favourite point of that user
	 * 
	 * @param poi_db Table name of the point
	 * @param poi_ID Def ID of the point
	 * @param poi_type Type of point
	 * @param lat_poi Latitude of the point
	 * @param lng_poi Longitude of the point
	 * @param lat_city Latitude of the city in which the point is
	 * @param lng_city Longitude of the city in which the point is
	 * @param city_name City name
	 */

	public void addFavourite(String poi_db, String poi_ID, String poi_type, String lat_poi, String lng_poi, String lat_city, String lng_city, String city_name) { 
		SQLiteDatabase db = this.getWritableDatabase();

		// Nothing here stops the same POI being saved twice. Call poiFavouriteExist first;
		// duplicates also inflate the counts in getFavouriteCity.
		ContentValues values = new ContentValues();
		values.put("poi_db", poi_db);
		values.put("poi_ID", poi_ID);
		values.put("poi_type", poi_type);
		values.put("lat_poi", lat_poi);
		values.put("lng_poi", lng_poi);
		values.put("lat_city", lat_city); 
		values.put("lng_city", lng_city); 
		values.put("city_name", city_name); 

		db.insert(FAVOURITE_TABLE, null, values);
		db.close(); // Closing database connection
	}

	/*
	 * Save into the database the unloved point of the user
	 * 
	 * @param poi_db Table name of the point
	 * @param poi_ID Def ID of the point
	 * @param poi_type Type of point
	 * @param lat_poi Latitude of the point
	 * @param lng_poi Longitude of the point
	 * @param lat_city Latitude of the city in which the point is
	 * @param lng_city Longitude of the city in which the point is
	 * @param city_name City name
	 */

	public void addWorst(String poi_db, String poi_ID, String poi_type, String lat_poi, String lng_poi, String lat_city, String lng_city, String city_name) { 
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("poi_db", poi_db);
		values.put("poi_ID", poi_ID);
		values.put("poi_type", poi_type);
		values.put("lat_poi", lat_poi);
		values.put("lng_poi", lng_poi);
		values.put("lat_city", lat_city); 
		values.put("lng_city", lng_city); 
		values.put("city_name", city_name); 

		db.insert(WORST_TABLE, null, values);
		db.close(); // Closing database connection
	}

	/*
	 * Gets a list with each POI that the user loves
	 */
	public List<ObjectDB> getAllFavourite() {
		List<ObjectDB> lista = new ArrayList<ObjectDB>();
		// Select All Query
		String selectQuery = "SELECT * FROM "+FAVOURITE_TABLE;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ObjectDB contact = new ObjectDB();
				// Indexes follow the column order declared in onCreate, where _id is the integer
				// primary key. Any change to that CREATE statement must be mirrored here and in
				// getAllWorst.
				contact.setID(Integer.parseInt(cursor.getString(0))); //ID
				contact.setPoiDB(cursor.getString(1)); //poi_db
				contact.setPoiID(cursor.getString(2)); //poiID
				contact.setPoiType(cursor.getString(3)); //type
				contact.setLatPOI(cursor.getString(4)); //lat_poi
				contact.setLngPOI(cursor.getString(5)); //lng_poi
				contact.setLatCity(cursor.getString(6)); //lat_city
				contact.setLngCity(cursor.getString(7)); //lng_city
				contact.setCity(cursor.getString(8)); //city

				// Adding contact to list
				lista.add(contact);
			} while (cursor.moveToNext());
		}

		cursor.close();  
		db.close();              
		// return contact list
		return lista;
	}

	/*
	 * Gets a list with each POI that the user does not love
	 **/
	public List<ObjectDB> getAllWorst() {
		List<ObjectDB> lista = new ArrayList<ObjectDB>();
		// Select All Query
		String selectQuery = "SELECT * FROM "+WORST_TABLE;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ObjectDB contact = new ObjectDB();
				contact.setID(Integer.parseInt(cursor.getString(0))); //ID
				contact.setPoiDB(cursor.getString(1)); //poi_db
				contact.setPoiID(cursor.getString(2)); //poiID
				contact.setPoiType(cursor.getString(3)); //type
				contact.setLatPOI(cursor.getString(4)); //lat_poi
				contact.setLngPOI(cursor.getString(5)); //lng_poi
				contact.setLatCity(cursor.getString(6)); //lat_city
				contact.setLngCity(cursor.getString(7)); //lng_city
				contact.setCity(cursor.getString(8)); //city

				// Adding contact to list
				lista.add(contact);
			} while (cursor.moveToNext());
		}

		cursor.close();  
		db.close();              
		// return contact list
		return lista;
	}

	/*
	 * Check if the user likes the point 
	 * 
	 * @param poi_id ID of the given point
	 * @param poi_type Type of the given point
	 * 
	 * @return true if he/she does, false otherwise
	 */
	public boolean poiFavouriteExist(String poi_id, String poi_type) {
		// A favourite matches only when ID and type both agree, so the same ID stored under
		// another type is not counted.
		String where = "poi_ID = ? AND poi_type = ?";
		String countQuery = "SELECT * FROM "+FAVOURITE_TABLE+" WHERE "+where;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, new String[] { poi_id, poi_type });
		int tot = cursor.getCount();
		cursor.close();
		db.close();
		if(tot > 0)
			return true;
		else
			return false;
	}

	/*
	 * Check if the user hate a given point
	 * 
	 * @param poi_id ID of the given point
	 * @return true if he/she does, false otherwise
	 */
	public boolean poiWorstExist(String poi_id) {
		// Matches on ID alone, so a row with this ID counts whatever its type or table.
		String where = "poi_ID = ?";
		String countQuery = "SELECT * FROM "+WORST_TABLE+" WHERE "+where;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, new String[] { poi_id });
		int tot = cursor.getCount();
		cursor.close();
		db.close();
		if(tot > 0)
			return true;
		else
			return false;
	}

	/*
	 * Gets the number of user profiles saved
	 */
	public int getProfileCount() {
		// Counts by fetching every row, so the result is 0 on an empty table.
		String countQuery = "SELECT * FROM " + PROFILE_TABLE;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int tot = cursor.getCount();
		cursor.close();
		db.close();
		return tot;
	}

	/*
	 * Gets the number of favourite POIs
	 */
	public int getFavouriteCount() {
		String countQuery = "SELECT * FROM " + FAVOURITE_TABLE;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int tot = cursor.getCount();
		cursor.close();
		db.close();
		return tot;
	}

	/*
	 * Gets the number of unloved POIs
	 */
	public int getWorstCount() {
		String countQuery = "SELECT * FROM " + WORST_TABLE;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int tot = cursor.getCount();
		cursor.close();
		db.close();
		return tot;
	}

	/*
	 * Gets the location of the city that contains the most POIs loved by
	 * the user.  
	 * 
	 * @return ObjectDB object that contains the city location 
	 */
	public ObjectDB getFavouriteCity() {
		// Groups on the exact coordinate text, so the same city written with different digits
		// forms separate groups. Cities with equal counts come back in no defined order. With no
		// favourites, the returned object is not null but has no city set.
		String countQuery = "SELECT lat_city, lng_city, count(*) AS number FROM "+FAVOURITE_TABLE+" GROUP BY lat_city, lng_city ORDER BY count(*) desc ";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		ObjectDB obj = new ObjectDB();
		if(cursor.moveToFirst()){
			obj.setLatCity(cursor.getString(0)); 
			obj.setLngCity(cursor.getString(1)); 
		}
		cursor.close();
		db.close();
		return obj;
	}

	/*
	 * Gets the location of the city that contains the most POIs disliked by
	 * the user.  
	 * 
	 * @return ObjectDB object that contains the city location 
	 */
	public ObjectDB getWorstCity() {
		// Same grouping, tie and empty-table behaviour as getFavouriteCity, applied to the worst
		// table.
		String countQuery = "SELECT lat_city, lng_city, count(*) AS number FROM "+WORST_TABLE+" GROUP BY lat_city, lng_city ORDER BY count(*) desc ";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		ObjectDB obj = new ObjectDB();
		if(cursor.moveToFirst()){
			obj.setLatCity(cursor.getString(0)); 
			obj.setLngCity(cursor.getString(1)); 
		}
		cursor.close();
		db.close();
		return obj;
	}
}
