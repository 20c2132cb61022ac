package globe.trotter.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one SQLite file of seven tables, each keyed by a trip id text column. Writes tag rows with
 * the trip id given to the constructor, while most reads take the id as an argument. Call open()
 * first, since db stays null until then.
 */
public class GPSDatabase {

	/** DATABASE **/
	public final String DBNAME = "gps1";
	public final int DBVERSION = 5;
	
	/** NAME COLOUMN **/
	public final String COL_WEATHER_TEMP = "temp";
	public final String COL_WEATHER_UMID = "umidita";
	public final String COL_WEATHER_ICON = "icon";
	public final String COL_WEATHER_TEXT = "desc";
	public final String COL_TRIP_MODE_CODE = "mode";
	public final String COL_POI = "poi";
	public final String COL_FINISH = "time_end";
	public final String COL_DIST = "distance";
	public final String COL_TRIP = "tripID";
	public final String COL_LAT = "latitude";
	public final String COL_LNG = "longitude";
	public final String COL_ID = "_id";
	public final String COL_RATING = "rating";
	
	/** NAME TABLE **/
	public final String LOCATION_TABLE = "location";
	public final String DISTANCE_TABLE = "distance";
	public final String TIME_TABLE = "time";
	public final String WEATHER_TABLE = "weather";
	public final String RATING_TABLE = "rating";
	public final String VISITED_TABLE = "visited";
	public final String TRIP_MODE_TABLE = "trip_mode";
	
	/** CREATE DB LOCATION **/
	public final String CREATE_DB_LOCATION = "create table "+LOCATION_TABLE+" (_id integer primary key autoincrement, "
									+ COL_LAT+" text not null, "
									+ COL_LNG+" text not null, "
									+ COL_TRIP+" text not null);";
	
	public final String CREATE_DB_DISTANCE = "create table "+DISTANCE_TABLE+" (_id integer primary key autoincrement, " + COL_TRIP + " text not null, "+COL_DIST+" number not null);";
	public final String CREATE_DB_TIME = "create table "+TIME_TABLE+" (_id integer primary key autoincrement, " + COL_TRIP + " text not null, "+COL_FINISH+" number not null);";
	public final String CREATE_DB_WEATHER = "create table "+WEATHER_TABLE+" (_id integer primary key autoincrement, " + COL_TRIP + " text not null, "+COL_WEATHER_TEXT+" text not null, "+COL_WEATHER_ICON+" text not null, "+COL_WEATHER_TEMP+" text not null, "+COL_WEATHER_UMID+" text not null);";
	public final String CREATE_DB_RATING = "create table "+RATING_TABLE+" (_id integer primary key autoincrement, " + COL_TRIP + " text not null, "+COL_RATING+" number not null);";
	public final String CREATE_DB_VISITED = "create table "+VISITED_TABLE+" (_id integer primary key autoincrement, " + COL_TRIP + " text not null, "+COL_POI+" text not null);";
	public final String CREATE_DB_TRIP_MODE = "create table "+TRIP_MODE_TABLE+" (_id integer primary key autoincrement, " + COL_TRIP + " text not null, "+COL_TRIP_MODE_CODE+" number not null);";
	private DbHelper dbHelper;
	private String tripId;
	public SQLiteDatabase db;
	
	/**
	 * This only builds the helper, and no database is opened until open() is called.
	 */
	public GPSDatabase(Context c, String tripId){
		// CREO DATABASE
		dbHelper = new GPSDatabase.DbHelper(c);
		this.tripId = tripId;
	}
	
	
	/**
	 * INSERIMENTO SINGOLA SERIE LAT - LONG
	 * 
	 * @param lat - Latitudine da inserire
	 * @param lng - Longitudine da inserire
	 */
	public long insertRows(String lat, String lng) {
		// DATI DA INSERIRE
		ContentValues value = new ContentValues();
		value.put(COL_LAT, lat);
		value.put(COL_LNG, lng);
		value.put(COL_TRIP, tripId);
		// Coordinates are stored as text, exactly as passed in.
		return db.insert(LOCATION_TABLE, null, value);
	}
	
	
	/**
	 * INSERISCE LA DISTANZA INIZIALE (0) DEL VIAGGIO
	 */
	public long insertDistance(){
		// DATI DA INSERIRE
		ContentValues value = new ContentValues();
		value.put(COL_TRIP, tripId);
		// The total starts at 0.0 so that updateDistance has a row to add to.
		value.put(COL_DIST, 0.0);
		return db.insert(DISTANCE_TABLE, null, value);
	}
	
	/**
	 * AGGIORNA LA DISTANZA PERCORSA
	 */
	public void updateDistance(double d){
		Log.w("DISTANCE UPDATE", d+" .. ");
		// The addition happens in SQL, so each call adds d to the stored total instead of
		// replacing it. Example: stored 1.5 plus d = 0.25 leaves 1.75. Nothing changes unless
		// insertDistance has already created this trip's row.
		db.execSQL("UPDATE "+DISTANCE_TABLE+" SET "+COL_DIST+" = "+COL_DIST+"+"+d+" WHERE "+COL_TRIP+" = ?;", new Object[] { String.valueOf(tripId) });
	}
	
	
	/**
	 * INSERISCE IL TEMPO DI FINE VIAGGIO
	 * 
	 * @param temp = tempo della fine viaggio
	 */
	public long insertFinish(String temp){
		// DATI DA INSERIRE
		ContentValues value = new ContentValues();
		value.put(COL_TRIP, tripId);
		value.put(COL_FINISH, temp);
		return db.insert(TIME_TABLE, null, value);
	}
	
	/**
	 * INSERISCE I VALORI DEL CIELO/TEMPERATURA
	 */
	public long addWeather(String sky, String icon, String temp, String umidita){
		// DATI DA INSERIRE
		ContentValues value = new ContentValues();
		value.put(COL_TRIP, tripId);
		value.put(COL_WEATHER_TEXT, sky);
		value.put(COL_WEATHER_ICON, icon);
		value.put(COL_WEATHER_TEMP, temp);
		value.put(COL_WEATHER_UMID, umidita);
		
		return db.insert(WEATHER_TABLE, null, value);
	}
	
	/**
	 * IMPOSTA LA VALUTAZIONE INIZIALE DEL VIAGGIO
	 */
	public long addRating(){
		// DATI DA INSERIRE
		ContentValues value = new ContentValues();
		value.put(COL_TRIP, tripId);
		// Every new trip starts at rating 1 until updateRating overwrites it.
		value.put(COL_RATING, 1);
		return db.insert(RATING_TABLE, null, value);
	}
	
	/**
	 * AGGIORNA LA VALUTAZIONE
	 */
	public long updateRating(int rating){
		// DATI DA INSERIRE
		ContentValues value = new ContentValues();
		value.put(COL_RATING, rating);
		// Changes every rating row of this trip and returns how many rows changed, which is 0 if
		// addRating was never called.
		return db.update(RATING_TABLE, value, COL_TRIP+ " = ?", new String[] { String.valueOf(tripId) });
	}
	
	/**
	 * METODO PER RICAVARE IL CIELO 
	 * 
	 * @return ObjectDB
	 */
	public ObjectDB getWeather() {
		//Creao un oggetto per recuperare i valori del database
		ObjectDB o = new ObjectDB();
		
		//Eseguo query
		String selectQuery = "SELECT " + COL_WEATHER_TEXT + " , " + COL_WEATHER_ICON + " , " + COL_WEATHER_TEMP + " , " + COL_WEATHER_UMID + " FROM "
				+ WEATHER_TABLE + " WHERE "+COL_TRIP+" = ?;";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(tripId) });

		//Se torna un cursore valido
		if (cursor.moveToFirst()){
			//Inserisco i valori del database nell'oggetto pareseggiato
			o.setName(cursor.getString(0));
			o.setOther(cursor.getString(1));
			o.setTemp(cursor.getString(2));
			o.setUmid(cursor.getString(3));
		}
		
		//Chiudo il cursor
		cursor.close();
		
		//Ritorno l'oggetto
		return o;
	}
	
	
	/**
	 * RESTITUISCE TUTTE LE POSIZIONI SALVATE
	 */
	public Cursor getAllRows() {
		// RECUPERO VIAGGI
		return db.query(LOCATION_TABLE, new String[] { COL_ID, COL_LAT, COL_LNG, COL_TRIP }, null, null, null, null, null);
	}
	
	/**
	 * RICERCA IL VIAGGIO PIU LUNGO
	 */
	public String getLongestTrip(){
		String selectQuery = "SELECT a."+COL_TRIP+", "+COL_DIST+" FROM (SELECT DISTINCT " + COL_TRIP + " FROM "+LOCATION_TABLE+") AS a, "+DISTANCE_TABLE+" WHERE a."+COL_TRIP+" = "+DISTANCE_TABLE+"."+COL_TRIP+" ORDER BY "+COL_DIST+" desc";
		Cursor cursor = db.rawQuery(selectQuery, null);
		String longestTrip = "";
		// The result joins the trip id and the distance of the first row with '!'. It is an empty
		// string when there are no rows.
		if (cursor.moveToFirst())
			longestTrip = cursor.getString(0)+"!"+cursor.getString(1);
		cursor.close();
		return longestTrip;
	}
	
	/**
	 * RESTITUISCE LA DISTANZA DEL VIAGGIO INDICATO
	 */
	public String getTripDistance(String s){
		String selectQuery = "SELECT "+COL_DIST+" FROM "+DISTANCE_TABLE+" WHERE "+COL_TRIP+" = ?";
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(s) });
		// The result is the stored distance as text, or an empty string when the trip has no
		// distance row.
		if (cursor.moveToFirst())
			s = cursor.getString(0);
		else{
			s = "";
		}
		cursor.close();
		return s;
	}

	/**
	 * RICERCA DEL VIAGGIO SINGOLO
	 * 
	 * @param id - Viaggio da cercare
	 */
	public List<ObjectDB> getTrip(String id) {
		
		//Creo una lista di oggetti
		List<ObjectDB> contactList = new ArrayList<ObjectDB>();
		
		//Query da eseguire
		String selectQuery = "SELECT " + COL_LAT + ", " + COL_LNG + " FROM " +LOCATION_TABLE+" WHERE " + COL_TRIP + " = ?";
		
		//Eseguo query
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });
		
		//Se torna qualcosa
		if (cursor.moveToFirst()) {

			//Aggiungo le lat e long alla lista
			do {
				ObjectDB o = new ObjectDB();
				o.setLatPOI(cursor.getString(0));
				o.setLngPOI(cursor.getString(1));
				contactList.add(o);
			} while (cursor.moveToNext());
		}
		
		//Chiudo cursore
		cursor.close();
		
		//Ritorno la lista
		return contactList;
	}
	
	/**
	 * METODO PER RICAVARE I VIAGGI
	 */
	public List<ObjectDB> getAllTrip() {
		
		//Creo una lista di oggetti
		List<ObjectDB> contactList = new ArrayList<ObjectDB>();
		
		//Query da eseguire
		String selectQuery = "SELECT a."+COL_TRIP+", "+COL_DIST+", "+COL_RATING+", "+COL_TRIP_MODE_CODE+" FROM (SELECT DISTINCT " + COL_TRIP + " FROM "+LOCATION_TABLE+") AS a, "+DISTANCE_TABLE+", "+RATING_TABLE+", "+TRIP_MODE_TABLE+" WHERE a."+COL_TRIP+" = "+DISTANCE_TABLE+"."+COL_TRIP+" AND a."+COL_TRIP+" = "+RATING_TABLE+"."+COL_TRIP+" AND "+DISTANCE_TABLE+"."+COL_DIST+" > 0.02 AND "+TRIP_MODE_TABLE+"."+COL_TRIP+" = a."+COL_TRIP;

		//Eseguo query
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		//Se torna qualcosa
		if (cursor.moveToFirst()) {

			// Only trips with at least one location and a row in each of distance, rating and
			// trip_mode appear, and trips with distance 0.02 or less are left out.
			do {
				//Aggiungo il viaggio alla lista
				ObjectDB o = new ObjectDB();
				// Name holds the trip id, Other the distance as text, ID the rating and
				// GENERIC_INT the trip mode code.
				o.setName(cursor.getString(0));
				o.setOther(cursor.getString(1));
				o.setID(cursor.getInt(2));
				o.setGENERIC_INT(cursor.getInt(3));
				contactList.add(o);
			} while (cursor.moveToNext());
		}
		
		//Chiudo cursore
		cursor.close();
		
		//Ritorno la lista
		return contactList;
	}
	
	/**
	 * RECUPERA TEMPO DEL VIAGGIO
	 */
	public String getTimeEnd(String id) {
		String selectQuery = "SELECT "+COL_FINISH+" FROM "+TIME_TABLE+" WHERE "+COL_TRIP+" = ?";
		
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });
		
		if (cursor.moveToFirst())
			id  = cursor.getString(0);
		else{
			id = "";
		}
		cursor.close();
		
		return id;
	}
	
	/**
	 * RICERCA TOTALE DI VIAGGI
	 */
	public int getTotalJourney(){
		// Counts trips that have a location and a distance above 0.02, the same threshold as
		// getAllTrip. A trip with several distance rows counts once per row.
		String countQuery = "SELECT a."+COL_TRIP+", "+COL_DIST+" FROM (SELECT DISTINCT " + COL_TRIP + " FROM "+LOCATION_TABLE+") AS a, "+DISTANCE_TABLE+" WHERE a."+COL_TRIP+" = "+DISTANCE_TABLE+"."+COL_TRIP+" AND "+DISTANCE_TABLE+"."+COL_DIST+" > 0.02";
		
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	
	/**
	 * METODO PER RICAVERE LA DISTANZA TOTALE DI TUTTI I VIAGGI
	 */
	public String getTotalDistance(){
		String totalDistance = "";
		// This sums distances above 0.01, a lower threshold than the 0.02 used when counting
		// trips. SUM over no matching rows is NULL, so the result can be null rather than an empty
		// string.
		String selectQuery = "SELECT SUM("+COL_DIST+")"+" FROM "+DISTANCE_TABLE+" WHERE "+COL_DIST+" > 0.01";
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()){
			totalDistance  = cursor.getString(0);
		}
		else{
			totalDistance = "";
		}
		cursor.close();
		
		return totalDistance;
	}
	
	
	public String getTotalTime(){
		String totalTime = "";
		// SQLite turns both columns into numbers for the subtraction, and a text that is not
		// numeric counts as 0. An empty table gives a NULL sum, so the result is null.
		String selectQuery = "SELECT SUM ("+COL_FINISH+" - "+COL_TRIP+") as A FROM "+TIME_TABLE;
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()){
			totalTime  = cursor.getString(0);
		}
		cursor.close();
		
		return totalTime;
	}
	
	
	public int getRating(String s){
		int rating = 0;
		String selectQuery = "SELECT "+COL_RATING+" FROM "+RATING_TABLE+" WHERE "+COL_TRIP+" = ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(s) });
		// moveToLast picks the last row when a trip has several. The result is 0 when the trip has
		// no rating row.
		if (cursor.moveToLast())
			rating = cursor.getInt(0);
		cursor.close();
		return rating;
	}
	
	
	public String getTotPoiVisited(String s){
		String countQuery = "SELECT * FROM "+VISITED_TABLE+" WHERE "+COL_TRIP+"=?";
		
		Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(s) });
		// Counts every visit row of the trip, repeats included. The method without arguments
		// counts distinct POIs across all trips.
		int count = cursor.getCount();
		cursor.close();
		return count+"";
	}
	
	
	public long addTotPoiVisited(String s, String poi){
		// DATI DA INSERIRE
		ContentValues value = new ContentValues();
		// The POI is stored under the trip id given to the constructor.
		value.put(COL_TRIP, tripId);
		value.put(COL_POI, poi);
		
		return db.insert(VISITED_TABLE, null, value);
	}
	
	
	public List<ObjectDB> getPoiVisited(String s){
		
		//Creo una lista di oggetti
		List<ObjectDB> contactList = new ArrayList<ObjectDB>();
		
		//Query da eseguire
		String selectQuery = "SELECT " + COL_POI + " FROM " +VISITED_TABLE+" WHERE " + COL_TRIP + "=?";

		//Eseguo query
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(s) });
		
		//Se torna qualcosa
		if (cursor.moveToFirst()) {

			//Aggiungo i poi alla lista
			do {
				ObjectDB o = new ObjectDB();
				o.setName(cursor.getString(0));
				contactList.add(o);
			} while (cursor.moveToNext());
		}
		
		//Chiudo cursore
		cursor.close();
		
		Log.w("POI", contactList.size()+" .. ");
		//Ritorno la lista
		return contactList;
	}
	
	
	public String getTotPoiVisited(){
		String countQuery = "SELECT DISTINCT "+COL_POI+" FROM "+VISITED_TABLE;
		
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count+"";

	}
	
	
	public long addTripType(int trip_mode){
		// DATI DA INSERIRE
		ContentValues value = new ContentValues();
		value.put(COL_TRIP, tripId);
		value.put(COL_TRIP_MODE_CODE, trip_mode);
		
		return db.insert(TRIP_MODE_TABLE, null, value);
	}
	
	
	public long updateTripType(int tripMode){
		// DATI DA INSERIRE
		ContentValues value = new ContentValues();
		value.put(COL_TRIP_MODE_CODE, tripMode);
		// Returns how many rows changed, which is 0 if addTripType was never called for this trip.
		return db.update(TRIP_MODE_TABLE, value, COL_TRIP + " = ?", new String[] { String.valueOf(tripId) });
	}
	
	
	public int getTripType(String s){
		int tripMode = 0;
		String selectQuery = "SELECT "+COL_TRIP_MODE_CODE+" FROM "+TRIP_MODE_TABLE+" WHERE "+COL_TRIP+" = ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(s) });
		// moveToLast picks the last row when a trip has several. The result is 0 when the trip has
		// no mode row.
		if (cursor.moveToLast())
			tripMode = cursor.getInt(0);
		cursor.close();
		return tripMode;
	}
	
	
	
	/**
	 * HELPER PER LA CLASSE DI DATABASE
	 */
	public class DbHelper extends SQLiteOpenHelper {
		
		public DbHelper(Context context) {
			super(context, DBNAME, null, DBVERSION);
			}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// CREO TABELLE
			db.execSQL(CREATE_DB_LOCATION);
			db.execSQL(CREATE_DB_DISTANCE);
			db.execSQL(CREATE_DB_TIME);
			db.execSQL(CREATE_DB_WEATHER);
			db.execSQL(CREATE_DB_RATING);
			db.execSQL(CREATE_DB_VISITED);
			db.execSQL(CREATE_DB_TRIP_MODE);
		}
		
		/**
		 * Raising DBVERSION calls this, and it leaves existing tables as they are. onCreate runs
		 * only when the database file does not exist yet.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * APRE IL DATABASE
	 */
	public void open() {
		// APRE DATABASE
		db = dbHelper.getWritableDatabase();
	}
	
	/**
	 * CHIUDE IL DATABASE
	 */
	public void close() {
		// CHIUDE DATABASE
		dbHelper.close();
	}
}
