/*
 * Runs a free bike ride. Each GPS fix is stored in a GPSDatabase trip, keyed by the creation
 * timestamp in ID, together with the distance covered since the last fix. A CompilaLista task then
 * searches the place databases around that fix. The task signals the handler, and the handler's
 * findPOI builds the place cards on the main thread, redrawing the list only when the found names
 * differ from those shown. Choosing another radius restarts the activity with it, and the trip is
 * ended either by close() (home or back) or by onDestroy.
 */
package globe.trotter.bike.milano.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import globe.trotter.anim.GoogleNowAmin;
import globe.trotter.bike.milano.R;
import globe.trotter.database.GPSDatabase;
import globe.trotter.database.ObjectDB;
import globe.trotter.database.POIDatabase;
import globe.trotter.graphics.SetActionBarThemed;
import globe.trotter.graphics.ViewBike;
import globe.trotter.interfaces.ActivityCommunicator;
import globe.trotter.interfaces.RouteCommunicator;
import globe.trotter.open.map.MyMapPoint;
import globe.trotter.utils.FunctionForFile;
import globe.trotter.utils.MySharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FreeTour extends SherlockActivity implements LocationListener,
			ActivityCommunicator, RouteCommunicator {

	/**
	 * Static reference to the latest created instance; menu and dialog callbacks use it as their
	 * activity, and getActivity returns it.
	 */
	public static Activity act;
	private double lat;
	private double lng;
	private List<String> shownNames;
	/**
	 * Static card list; findPOI replaces it with a new list on each search and onDestroy clears
	 * it.
	 */
	private static List<LinearLayout> myListView = new ArrayList<LinearLayout>();
	private Context ctx = this;
	private POIDatabase db;
	public List<ObjectDB> obj;
	public boolean reload;
	private String actualDB;
	private ArrayList<String> nomi = new ArrayList<String>();
	private ArrayList<String> other = new ArrayList<String>();
	private ActionBar actionBar;
	private ViewGroup view_poi;
	private ViewGroup scroll_poi;
	/**
	 * Search radius passed to getTouristPlace; it starts at 0.2 and is replaced by the "distance"
	 * extra when the radius menu restarts the activity.
	 */
	private double distance = 0.2;
	private MySharedPreferences prefs;
	public int tot;
	private LocationListener locationListener = this;
	private LocationManager locationManager;
	/**
	 * Keeps onStart from registering the listener a second time when the activity is started again
	 * after being stopped.
	 */
	private boolean START = false;
	/**
	 * Sum in km of the distance() between consecutive fixes; close() opens the summary only when
	 * it reaches 0.2.
	 */
	private double distanzaPercorsa = 0;
	private ArrayList<String> position = new ArrayList<String>();
	private ArrayList<String> type = new ArrayList<String>();
	public static MyMapPoint myPoint;
	private GPSDatabase myDatabase;
	private String ID;
	/**
	 * Minimum distance between location updates, set in onStart from the precision preference.
	 */
	private float MIN_DISTANCE = 5;
	/**
	 * The running or last search; onLocationChanged starts a new one only after this one has
	 * finished.
	 */
	private CompilaLista compila;
	
	protected void onStart() {
		super.onStart();
		Log.w("FreeTour", "START");		
		prefs = new MySharedPreferences(this);
		// Precision maps to the update distance: low 20, normal 10, high 0, anything else 10. Only
		// the value read on the first onStart reaches requestLocationUpdates, because later calls
		// skip registration.
		switch(prefs.getPrecision()){
		case R.string.basso:
			MIN_DISTANCE = 20;
			break;
		case R.string.normale:
			MIN_DISTANCE = 10;
			break;
		case R.string.alto:
			MIN_DISTANCE = 0;
			break;
		default:
			MIN_DISTANCE = 10;
			break;
		}
		
		if (!START) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// With minTime 0, updates from the GPS provider are spaced only by MIN_DISTANCE.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0, MIN_DISTANCE, locationListener);
			START = true;
		} 
	}
	
	public void onResume() {
		super.onResume();
		Log.w("FreeTour", "RESUME "+ START);
	}
	
	protected void onDestroy(){
		Log.w("FreeTour", "stopped");
		myListView.clear();
		if(locationManager != null)
			locationManager.removeUpdates(locationListener);
		// A tour left without close() (a new radius, GPS declined, the system) still ends its trip.
		if (myDatabase.db.isOpen()) {
			myDatabase.addTripType(0);
			myDatabase.insertFinish((new Date().getTime())+ "");
			myDatabase.close();
		}
		super.onDestroy();
	}
	
	protected void onPause(){
		super.onPause();
		Log.w("FreeTour","PAUSED");
	}
	
	/**
	 * Built as a field during construction, so it is tied to the main thread and findPOI runs
	 * there. The 101 sent from doInBackground is not read.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			findPOI(reload);
			return true;
		}

	});

	/**
	 * setTheme and requestWindowFeature must both come before setContentView. The trip row is
	 * opened here and stays open until close() or onDestroy.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new MySharedPreferences(this);
		setTheme(prefs.getTheme());
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		act = this;
		setSupportProgressBarIndeterminateVisibility(true);
		setContentView(R.layout.fragmentone);
		view_poi = (LinearLayout) findViewById(R.id.lista_dei_poi);
		scroll_poi = (ScrollView) findViewById(R.id.scrollPoi);
		actionBar = SetActionBarThemed.setActionBar(getSupportActionBar(), ctx, prefs);
		actionBar.setIcon(R.drawable.ic_home_free);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			distance = extras.getDouble("distance");
		}

		// The millisecond timestamp names the trip; close() passes it to SummaryCard and
		// addVisited files visits under it.
		ID = (new Date().getTime())+ "";
		myDatabase  = new GPSDatabase(ctx, ID);
		myDatabase.open();
		myDatabase.insertDistance();
		myDatabase.addRating();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(R.string.mappa).setIcon(R.drawable.ic_action_map).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {

						// myPoint is set only by onLocationChanged, so the map opens only after a
						// fix. The name, type and "lat!lng" lists are parallel and are filled by
						// onPostExecute.
						if (myPoint != null) {
							Intent intent = new Intent(FreeTour.this, MapsBike.class);
							intent.putExtra("nome", nomi);
							intent.putExtra("type", type);
							intent.putExtra("pos", position);// lat+"!"+lng
							intent.putExtra("lat", lat);
							intent.putExtra("lng", lng);
							startActivity(intent);
						}
						return false;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		

		// Radius choices; addSubItemMenu marks the current one and restarts the activity on a
		// pick.
		SubMenu subMenu1 = menu.addSubMenu(R.string.distanza);
		addSubItemMenu(subMenu1, "0.2", R.drawable.ic_nan, 0.2);
		addSubItemMenu(subMenu1, "0.5", R.drawable.ic_nan, 0.5);
		addSubItemMenu(subMenu1, "1", R.drawable.ic_nan, 1);
		addSubItemMenu(subMenu1, "2", R.drawable.ic_nan, 2);
		MenuItem subMenu1Item = subMenu1.getItem();
		subMenu1Item.setIcon(R.drawable.ic_action_metric);
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home goes through close() so the trip is finished and the summary can open.
			close();
			ret = false;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	public void onBackPressed() {
		Log.i("onBackPressed", actionBar.getDisplayOptions() + "");
		// Back is handled by close() alone; the default back handling is never called.
		close();
	}

	/**
	 * Searches off the main thread, then hands the cards to findPOI through the handler, and in
	 * onPostExecute refreshes the lists the map menu sends.
	 */
	private class CompilaLista extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setSupportProgressBarIndeterminateVisibility(true);
		}


		protected void onPostExecute(String val) {
			setSupportProgressBarIndeterminateVisibility(false);
			// Position is sent to the map as "lat!lng". The map gets the places of the latest fix.
			nomi.clear(); other.clear(); type.clear(); position.clear();
			for (int i = 0; i < obj.size(); i++) {
				nomi.add(obj.get(i).getName());
				other.add(obj.get(i).getOther());
				type.add(obj.get(i).getType());
				position.add(obj.get(i).getLatPOI() + "!" + obj.get(i).getLngPOI());
			}
		}

		@Override
		protected String doInBackground(String... params) {

			// Databases are tried in order and the first with any place wins. If none has a place,
			// obj keeps the empty result of the last one and tot keeps its old value.
			List<String> dbPaths = FunctionForFile.create_list(ctx);
			for (int i = 0; i < dbPaths.size(); i++) {
				actualDB = dbPaths.get(i);
				db = new POIDatabase(ctx, actualDB);
				obj = db.getTouristPlace(lat + "", lng + "", distance);
				if (obj.size() > 0) {
					tot = obj.size();
					break;
				}
			}
			// The places just found are compared with the names shown (shownNames). When nothing is
			// shown yet, reload stays true. Otherwise it ends false only if as many places were
			// found as are shown and every name matched; a different number is a change, as a
			// different name is.
			reload = true;
			if (shownNames != null) {
				// Example: shown [A, B] and found [A, C] gives false at i=0 and then true with a
				// vibration at i=1, while found [A] differs in size and stops at i=0. The vibrate
				// pattern alternates off and on times in ms, and -1 means no repeat.
				for (int i = 0; i < Math.max(shownNames.size(), obj.size()); i++) {
					try {
						if (obj.size() != shownNames.size() || !obj.get(i).getName().equals(shownNames.get(i))) {
							reload = true;
							Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							long[] pattern = { 200, 200, 500, 500, 500 };
							v.vibrate(pattern, -1);
							break;

						} else {
							Log.w("COMPARE 1", shownNames.get(i));
							Log.w("COMPARE 2", obj.get(i).getName());
							reload = false;
						}
					} catch (Exception e) {

					}
				}
			}
			// Sent before the task returns, so findPOI reads the obj just assigned above.
			handler.sendEmptyMessage(101);
			return null;
		}

	}

	/**
	 * Builds a card for each found place up to 100, but shows at most the first 10. When reload is
	 * false, the cards and shownNames are still replaced but the visible list is left as it is.
	 */
	private void findPOI(boolean reload) {

		// The names shown become shownNames, which the next CompilaLista compares with its places.
		shownNames = new ArrayList<String>();
		myListView = new ArrayList<LinearLayout>();

		for (int j = 0; j < obj.size(); j++) {

			LinearLayout item = new ViewBike(this, obj.get(j).getName(), obj.get(j).getLatPOI(), obj.get(j).getLngPOI(), obj
					.get(j).getID() + "", obj.get(j).getOther(), obj.get(j).getType(), actualDB, lat + "", lng + "",
					R.drawable.monumento, false, false);
			myListView.add(item);
			shownNames.add(obj.get(j).getName());
			// The break follows the add, so j = 99 is the last card: 100 in all.
			if (j > 98)
				break;
		}
		if (reload) {
			view_poi.removeAllViews();
			// A ScrollView may hold only one child, so it is emptied before view_poi is added back
			// below.
			scroll_poi.removeAllViews();
			for (int j = 0; j < myListView.size(); j++) {
				view_poi.addView(myListView.get(j));
				if (j == 9)
					break;
			}
			// An empty search shows a single no_pdi card in place of the list.
			if (myListView.size() < 1) {
				TextView informationView = new TextView(getApplicationContext());
				informationView.setText(R.string.no_pdi);
				informationView.setBackgroundResource(R.drawable.card_bg_play);
				informationView.setTextSize(20);
				informationView.setPadding(20, 20, 20, 20);
				informationView.setGravity(Gravity.CENTER);
				view_poi.addView(informationView, 0);
			}
			scroll_poi.addView(view_poi);
			// The layout animation replays the card entry over 600 ms each time the list is
			// redrawn.
			LayoutAnimationController controller = new GoogleNowAmin(600).getController();
			if (view_poi != null) {
				view_poi.setLayoutAnimation(controller);
			}
		}
	}

	private void addSubItemMenu(SubMenu subMenu1, String label, int icon, final double radius) {
		// Exact equality holds because distance and radius come from the same literals, carried
		// through the intent extra.
		if (distance == radius) {
			icon = R.drawable.ic_ok;
		}
		subMenu1.add(label).setIcon(icon).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Restarts with the same intent, now carrying the new radius. The finished
				// instance ends its trip in onDestroy, and the new one starts another trip.
				Intent intent = act.getIntent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("distance", radius);
				intent.putExtra("start", true);
				act.finish();
				startActivityForResult(intent, 0);
				act.overridePendingTransition(0, 0);

				return false;
			}
		});
	}

	public void onLocationChanged(Location location) {
		double distanza = 0;
		// lng is 0 until the first fix, so that fix adds no distance and updateDistance gets 0.
		if (lng != 0) {
			// Arguments go longitude first: the new fix, then the previous one.
			distanza = distance(location.getLongitude(), location.getLatitude(), lng, lat);
			distanzaPercorsa += distanza;
		}
		lat = location.getLatitude();
		lng = location.getLongitude();
		Log.w("onLocationChanged", "lat : " + lat + ", lng : " + lng);
		myPoint = new MyMapPoint(lat, lng);
		myDatabase.insertRows(lat+"", lng+"");
		myDatabase.updateDistance(distanza);

		// One search at a time, so obj is not replaced while the main thread still reads it; a fix
		// that comes during a search is listed with the next fix.
		if (compila == null || compila.getStatus() == AsyncTask.Status.FINISHED) {
			compila = new CompilaLista();
			compila.execute();
		}
	}

	/**
	 * Inputs are in degrees, longitude before latitude.
	 */
	public double distance(double lon1, double lat1, double lon2, double lat2) {
		double earthRadius = 6378; // Radius of the earth in km
		// Spherical law of cosines with earthRadius in km, so the result is in km. For example, 1 degree of
		// longitude on the equator gives acos(cos 1°) = 0.01745 rad, times 6378, about 111.3 km.
		double a = Math.cos(deg2rad(lon2 - lon1)) * Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) + Math.sin(deg2rad(lat1))
				* Math.sin(deg2rad(lat2));
		// rounding can push the cosine slightly above 1 for identical points
		return earthRadius * Math.acos(Math.min(1.0, a));
	}

	private double deg2rad(double deg) {
		// Example: 180 gives π and 90 gives π/2.
		return (deg * Math.PI) / (180);
	}

	public void onProviderDisabled(String provider) {
		// The dialog cannot be dismissed: yes opens the location settings, while no stops updates
		// and finishes, after which onDestroy ends the trip.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
		alertDialogBuilder.setMessage(R.string.dialog_pos_gps).setCancelable(false)
				.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						act.startActivity(callGPSSettingIntent);
					}
				});
		alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (locationManager != null)
					locationManager.removeUpdates(locationListener);
				finish();

			}
		});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Marks the trip with type 0 and a finish time, then closes the database; onDestroy sees it
	 * closed and does not finish the trip again.
	 */
	private void close() {
		String fin = (new Date().getTime())+ "";
		myDatabase.addTripType(0);
		myDatabase.insertFinish(fin);
		myDatabase.close();
		finish();
		
		// The summary opens only for rides of at least 0.2 km by distanzaPercorsa.
		if(distanzaPercorsa >= 0.2){
			Intent i = new Intent(getApplicationContext(), SummaryCard.class);
			i.putExtra("ID", ID);
			startActivity(i);
		}
	}

	@Override
	public void getNewWaypoint(String waypoint) {

	}

	public static Activity getActivity() {
		return act;
	}

	@Override
	public void passDataToActivity(List<LinearLayout> myListView) {

	}

	@Override
	public void addVisited(String name){
		// Records the visited place name under this trip's ID.
		myDatabase.addTotPoiVisited(ID, name);
	}
	
}
