/*
 * Shows a walking route on an osmdroid map and records the trip as it is walked. onCreate reads
 * "lat!lng" start, end and waypoint strings from the Intent, opens a GPSDatabase named by a
 * timestamp, and starts RouteRequest, which asks the Google directions service for the route and
 * OpenWeatherMap for the weather, then draws the path and fills one instruction row per step. GPS
 * fixes arrive in onLocationChanged, which stores each point and the distance walked and moves the
 * position marker. Once the start menu item sets the navigation flag, each fix also runs
 * CalculateRoute, which scrolls to the current instruction, and OpenPopUp, which shows the nearest
 * point of interest. close() writes the end time and trip type, closes the database and opens
 * SummaryCard with the same ID.
 */
package globe.trotter.bike.milano.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import globe.trotter.bike.milano.R;
import globe.trotter.database.GPSDatabase;
import globe.trotter.database.ObjectDB;
import globe.trotter.database.POIDatabase;
import globe.trotter.graphics.SetActionBarThemed;
import globe.trotter.graphics.ViewNearPlace;
import globe.trotter.graphics.ViewRoute;
import globe.trotter.interfaces.RouteCommunicator;
import globe.trotter.open.map.DecodeJSonDirections;
import globe.trotter.open.map.DecodeJSonWeather;
import globe.trotter.utils.CheckNetwork;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.FunctionForFile;
import globe.trotter.utils.MySharedPreferences;
import globe.trotter.utils.RoutePoint;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

public class MapsRoute2 extends SherlockFragmentActivity implements LocationListener, RouteCommunicator {
	/**
	 * Set in onCreate to the current time in milliseconds as text; it names this session's
	 * GPSDatabase and is handed to SummaryCard and to addTotPoiVisited.
	 */
	private String ID;// INDICA L'ID DEL CAMMINO
	private Context ctx = this;
	private Activity act = this;
	/**
	 * The device language, sent to both web services so instructions and weather text come back in
	 * it.
	 */
	private String lang = Locale.getDefault().getLanguage();

	private LocationManager   	locationManager         = null;
	private LocationListener	locationListener        = this;

	/**
	 * The single marker for the user's position, rebuilt by addMyPosition on each fix;
	 * onLocationChanged removes the previous one first.
	 */
	private ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
	/**
	 * Markers for the waypoints chosen in onCreate; Naviga clears every overlay, so RouteRequest
	 * adds this back after each new route.
	 */
	private ItemizedIconOverlay<OverlayItem> mMyWayOverlay;
	// Tengono traccia dei punti nella mappa
	private ArrayList<RoutePoint> 			 list_of_point;

	/**
	 * Written on RouteRequest's background thread and read in its onPostExecute to choose between
	 * drawing the route and the retry dialog.
	 */
	private boolean routeFind = false;
	/**
	 * Query suffix appended to the directions URL; empty means the route has no waypoints.
	 */
	private String wayPoint = "";

	/**
	 * Holds one ViewRoute row per entry of list_of_point, in the same order, so CalculateRoute can
	 * use one index for both.
	 */
	private LinearLayout lista;
	// VARIABILI PER LA NAVIGAZIONE

	protected boolean start =false;
	/**
	 * Counts waypoints from the Intent and from getNewWaypoint; getNewWaypoint refuses more once
	 * it reaches 8.
	 */
	private int NUM_OF_WAYPOINTS = 0;
	/**
	 * Minimum movement in metres between GPS updates; the value 0 also switches the position
	 * display from the picture marker to MyLocationOverlay.
	 */
	private float MIN_DISTANCE = 5;

	/**
	 * A window one instruction row tall over lista; its touches are swallowed, so only
	 * CalculateRoute scrolls it.
	 */
	private ScrollView scrollView;
	private MyLocationOverlay myLocationOverlay;
	private ActionBar actionBar;

	// PER I POI
	public List<ObjectDB> obj;
	private ArrayList<OverlayItem> poiOverlayItem;

	/**
	 * Refers to the same R.id.bottom_poi view as bottomPoi; it is handed to ViewNearPlace as its
	 * container.
	 */
	private ViewGroup dismissableContainer;
	private LinearLayout bottomPoi;

	private MapView myOpenMapView;
	private MapController myMapController;
	//	ITINERARIO.
	// volatile: RouteRequest's thread waits for the fix that the main thread sets in lat1.
	private volatile String lat1,lng1,lat2,lng2;
	private RelativeLayout progressLay;
	/**
	 * Latitude and longitude of the latest fix; a longitude still at 0 is read by
	 * onLocationChanged as "no fix yet".
	 */
	private double lat = 0;
	private double lng = 0;
	private GPSDatabase myDatabase;
	private MySharedPreferences prefs;
	/**
	 * Becomes true after the first registration for GPS updates and is never reset, so onStart
	 * registers only once.
	 */
	private boolean START = false;
	/**
	 * Name of the nearest place found by the previous OpenPopUp, used to skip showing the same
	 * place again.
	 */
	public String last_poi = "";
	/**
	 * Item 0 is the start button and item 1 the stop button, by the order onCreateOptionsMenu adds
	 * them.
	 */
	private Menu menuBar;

	@Override
	protected void onStart(){
		super.onStart();
		Log.w("MapsRoute2", "START");
		prefs = new MySharedPreferences(this);
		// The precision setting picks the update distance: alto gives 0 m, normale 10 m, basso 20
		// m, and any other value 10 m.
		switch(prefs.getPrecision()){
		case R.string.alto:
			MIN_DISTANCE = 0;
			break;
		case R.string.normale:
			MIN_DISTANCE = 10;
			break;
		case R.string.basso:
			MIN_DISTANCE = 20;
			break;
		default:
			MIN_DISTANCE = 10;
			break;
		}
		// Later onStart calls still re-read MIN_DISTANCE, which changes the marker choice, but
		// keep the registration made the first time.
		if(!START) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, MIN_DISTANCE, locationListener);
			START=true;
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		Log.w("MapsRoute2", "RESUME "+START);
	}

	@Override
	public void onDestroy(){
		// Stops GPS updates and MyLocationOverlay so no fix reaches the activity or its database
		// after this point.
		Log.w("MapsRoute2", "DESTROY");
		if(locationManager != null)
			locationManager.removeUpdates(locationListener);
		if(myLocationOverlay != null)
			myLocationOverlay.disableMyLocation();
		myDatabase.close();
		super.onDestroy();
	}

	@Override
	protected void onPause(){
		super.onPause();
		Log.w("MapsRoute2", "PAUSED");
	}

	@SuppressLint("CutPasteId") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = new MySharedPreferences(this);
		// The theme has to be set before setContentView inflates the layout, or the views keep the
		// default theme.
		setTheme(prefs.getTheme());
		actionBar = SetActionBarThemed.setActionBar(getSupportActionBar(), ctx, prefs);
		actionBar.setIcon(R.drawable.ic_action_route);

		setContentView(R.layout.activity_maps_route2);
		lista = (LinearLayout) findViewById(R.id.lista_route);
		bottomPoi = (LinearLayout) findViewById(R.id.bottom_poi);

		scrollView = (ScrollView) findViewById(R.id.scrollPoi);
		myOpenMapView = (MapView) findViewById(R.id.openmapview);
		progressLay = (RelativeLayout) findViewById(R.id.progressLayout);
		dismissableContainer = (ViewGroup) findViewById(R.id.bottom_poi);

		//		Nascondi il PopUp.
		scrollView.setVisibility(View.GONE);

		// The session ID is the creation time, e.g. "1400000000000", and the database opened here
		// is named by it.
		ID = new StringBuilder().append(new Date().getTime()).toString();
		myDatabase = new GPSDatabase(ctx, ID);
		myDatabase.open();
		// inserisci la distanza da percorrere.
		myDatabase.insertDistance();
		// Aggiungi rating al percorso.
		myDatabase.addRating();

		// Returning true consumes every touch, so the user cannot scroll the instruction list by
		// hand.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		if (!CheckNetwork.isNetworkAvailable(this)) 
			myOpenMapView.setUseDataConnection(false); //keeps the mapView from loading online tiles using network connection.

		myOpenMapView.setMultiTouchControls(true);

		myMapController = myOpenMapView.getController();
		myMapController.setZoom(16);

		// The Intent has to carry extras; "start", "end" and each "places" entry are "lat!lng"
		// strings.
		Bundle extras = getIntent().getExtras();
		String end = extras.getString("end");
		String start = extras.getString("start");
		ArrayList<String> placesToView = extras.getStringArrayList("places"); // contiene i POI selezionati per la visualizzazione int essi.

		// Se l'utente ha scelto dei POI.
		if(placesToView!=null) {
			// Example: places ["45.1!9.2", "45.3!9.4"] gives way "%7C45.1,9.2%7C45.3,9.4" (%7C is
			// an encoded "|"), wayPoint "&waypoints=optimize:true%7C45.1,9.2%7C45.3,9.4" and a
			// count of 2.
			String way = "";
			for(String point : placesToView) {
				String lat = point.split("!")[0];
				String lng = point.split("!")[1];
				way = way + "%7C"+lat+","+lng;
				NUM_OF_WAYPOINTS++;
			}
			wayPoint = "&waypoints=optimize:true"+way;
			mMyWayOverlay = addMarkers(placesToView, R.drawable.ic_marker_ways);
		}

		// start and end use the same "lat!lng" form. If start is absent, lat1 stays null until the
		// first fix sets it: RouteRequest waits for it, or ends without a request when the screen closes.
		if(start!=null) {
			Log.e("START",start);
			lat1=start.split("!")[0];
			lng1=start.split("!")[1];
		}

		// The destination stays fixed for the whole session; only the origin is replaced by later
		// fixes.
		if(end!=null) {
			lat2=end.split("!")[0];
			lng2=end.split("!")[1];
		}

		if(mMyWayOverlay!=null)
			myOpenMapView.getOverlays().add(mMyWayOverlay);

		// With no network the route cannot be asked for, so the dialog's button stops GPS updates
		// and closes the screen.
		if (!CheckNetwork.isNetworkAvailable(getApplicationContext())) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
			alertDialogBuilder.setMessage(R.string.dialog_network).setCancelable(false);
			alertDialogBuilder.setNegativeButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
					if(locationManager !=null)
						locationManager.removeUpdates(locationListener);
					finish();
				}
			});
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		} else {
			new RouteRequest().execute();
		}
	}

	public void Cancella(View v) {
	}

	/**
	 * Requests the route again from the latest lat1/lng1, in place of the rows and overlays shown.
	 */
	public void Naviga(View v) {
		// The task's result is applied on the main thread only after this method returns, so the
		// clearing below happens before the new route is drawn even though it is written after
		// execute; the position marker returns with the next fix.
		new RouteRequest().execute();
		myOpenMapView.getOverlays().clear();
		lista.removeAllViews();
		// Null stops CalculateRoute from reading the old instructions until the new result
		// arrives.
		list_of_point = null;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home: // Capture Up button click
			// Up saves and closes the trip only while navigating; otherwise it does nothing here.
			if(start)
				close();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuBar = menu;
		// Crea il bottone che avvia il percorso.
		menu.add(R.string.start).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem _item) {
				scrollView.setVisibility(View.VISIBLE);
				menuBar.getItem(0).setVisible(false);
				menuBar.getItem(1).setVisible(true);
				start = true;
				if(locationManager == null)
					onStart();
				return false;
			}
		}).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Crea il bottone che ferma il percorso.
		menu.add(R.string.stop).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem _item) {
				scrollView.setVisibility(View.GONE);
				menuBar.getItem(1).setVisible(false);
				menuBar.getItem(0).setVisible(true);
				locationManager.removeUpdates(locationListener);
				start = false;
				close();
				return false;
			}
		}).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		// Only the start button is visible until navigation begins.
		menuBar.getItem(1).setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	// Disegna il Percorso nella mappa
	private void addRouteToMap(MapView map,ArrayList<GeoPoint> list) {
		// The path is drawn with its own translucent red, round-capped 8-pixel stroke in place of
		// the overlay's default paint.
		PathOverlay myPath = new PathOverlay(Color.RED, ctx);
		Paint _paint = new Paint();
		_paint.setColor(Color.RED);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setAntiAlias(true);
		_paint.setDither(true);
		_paint.setAlpha(120);
		_paint.setStrokeJoin(Paint.Join.ROUND);
		_paint.setStrokeCap(Paint.Cap.ROUND);
		_paint.setStrokeWidth(8);

		myPath.setPaint(_paint);
		for(int i=0; i<list.size(); i++)
			myPath.addPoint(list.get(i));

		// Inserting at index 0 makes the path the first overlay drawn, so the markers added later
		// are drawn over it.
		map.getOverlays().add(0, myPath);
	}

	/**
	 * Great-circle distance in kilometres by the spherical law of cosines with a radius of 6378
	 * km; note the longitude-first argument order. Example: (0,0) to (1,0) gives acos(cos 0.01745)
	 * = 0.01745 rad, times 6378 = about 111.3 km.
	 */
	public double distance(double lng1, double lat1, double lng2, double lat2) {
		double earthRadius = 6378.0;
		lng1 = deg2rad(lng1);
		lat1 = deg2rad(lat1);
		lng2 = deg2rad(lng2);
		lat2 = deg2rad(lat2);
		return earthRadius * Math.acos(Math.cos(lng2 - lng1) * Math.cos(lat1) *
				Math.cos(lat2) + Math.sin(lat1) * Math.sin(lat2));
	}

	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	@Override
	public void onLocationChanged(Location location) {
		double dist = 0;
		// The distance is from the previous fix to this one, in kilometres; the first fix adds 0.
		if(lng != 0)
			dist = distance(location.getLongitude(), location.getLatitude(), lng, lat);

		lat = location.getLatitude();
		lng = location.getLongitude();

		// lat1/lng1 become the origin of the next RouteRequest, which also releases a RouteRequest
		// waiting for the first fix.
		lat1 = new StringBuilder().append(lat).toString();
		lng1 = new StringBuilder().append(lng).toString();
		// Each fix is stored as a point of the trip, and its distance is added to the session's
		// total.
		myDatabase.insertRows(lat1,lng1);
		myDatabase.updateDistance(dist);
		//ESTRAI LA POSIZIONE DELL'UTENTE.
		myOpenMapView.getOverlays().remove(mMyLocationOverlay);
		// AGGIUNGI UN MARKER PER RAPPRESENTARE L'UTENTE.
		if(MIN_DISTANCE!=0)
			addMyPosition();
		if(start) {
			new CalculateRoute().execute();
			new OpenPopUp().execute();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Yes opens the system location settings; no stops GPS updates and closes the screen.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
		alertDialogBuilder.setMessage(R.string.dialog_pos_gps).setCancelable(false)
		.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				act.startActivity(callGPSSettingIntent);
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				if(locationManager != null)
					locationManager.removeUpdates(locationListener);
				finish();
			}
		});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	// TASK ASINCRONO PER IL CALCOLO DEL PERCORSO TRA I VARI PUNTI.
	private class RouteRequest extends AsyncTask<URL, Integer, Long> {
		/**
		 * Set on the background thread and read in onPostExecute, which runs after doInBackground
		 * has returned.
		 */
		private DecodeJSonDirections decode;
		private ViewRoute routeRow;
		protected Long doInBackground(URL... urls) {
			// Views may only be touched on the main thread, so the progress layout is shown
			// through runOnUiThread.
			runOnUiThread(new Runnable() {
				public void run() {
					progressLay.setVisibility(View.VISIBLE);
				}
			});

			// Loops until onLocationChanged sets lat1, checking on each pass whether the screen is
			// closing.
			while(lat1 == null) // APPENA OTTINGO LE POSIZIONI ESCO.
				if(isFinishing()) {
					cancel(false); // no result and no dialog for a screen that is closing
					return null;
				}
			// Example: lat1 "45.46", lng1 "9.19", lat2 "45.48", lng2 "9.21" with no waypoints asks
			// for origin=45.46,9.19 and destination=45.48,9.21 on foot, in metric units.
			String directionsUrl="http://maps.googleapis.com/maps/api/directions/json?origin=" + lat1+","+lng1+"&destination="+lat2+","+lng2+"&sensor=false&units=metric&mode=walking&language="+lang+wayPoint;
			String weatherUrl="http://api.openweathermap.org/data/2.5/weather?lat="+lat1+"&lon="+lng1+"&lang="+lang;

			routeFind = false; // a request that fails below finds no route
			try {	
				// Both requests share one client and context. Any exception ends the try block: a
				// failed directions call leaves routeFind false, while a failed weather call after
				// a good route keeps it true.
				HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();

				// DIRECTIONS GOOGLE MAPS
				HttpPost httpPost = new HttpPost(directionsUrl);
				String result = EntityUtils.toString(httpClient.execute(httpPost, localContext).getEntity()); 
				decode = new DecodeJSonDirections(result);
				decode.decode();
				// The route counts as found only when the decoded response reports a good status.
				routeFind=decode.getStatus();

				// DIRECTIONS WEATHER
				httpPost = new HttpPost(weatherUrl);
				result = EntityUtils.toString(httpClient.execute(httpPost, localContext).getEntity()); 
				DecodeJSonWeather weatherDecode = new DecodeJSonWeather (result);
				//SALVA IL METEO DI QUESTA TRATTA DEL CAMMINO.
				myDatabase.addWeather(weatherDecode.getWeather(), weatherDecode.getImg(), weatherDecode.getTemp(), weatherDecode.getUmid());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Long result) {	
			// On success the map centres on the first route point, the path is drawn and one
			// numbered row is added per instruction.
			if(routeFind) {
				ArrayList<GeoPoint> list_of_geopoints = decode.getGeoPoints();
				list_of_point = decode.getInstructions();
				if(list_of_geopoints.size()>0)
					myMapController.setCenter(list_of_geopoints.get(0));
				myMapController.setZoom(15); 
				addRouteToMap(myOpenMapView,list_of_geopoints);

				//Aggiungi una voce indicante il magico tasto.
				RoutePoint tmp = new RoutePoint(0, 0, "Ti sei perso?? Tocca qui per ricalcolare il percorso!", "", 0);
				list_of_point.add(tmp);

				for(int i=0; i<list_of_point.size();i++) {
					routeRow = new ViewRoute(act,ctx,i+1,list_of_point.get(i).getInstruction(),list_of_point.get(i).getDistance());
					lista.addView(routeRow);
					if(i==0) {
						// The scroll view is sized to one row, so a single instruction is visible
						// at a time. The list is hidden and not laid out yet: the row is measured
						// at the map's width.
						routeRow.measure(View.MeasureSpec.makeMeasureSpec(myOpenMapView.getWidth(), View.MeasureSpec.EXACTLY), 0);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,routeRow.getMeasuredHeight());
						scrollView.setLayoutParams(layoutParams);
					}
				}

				// Naviga clears every overlay, so the waypoint markers are added back here.
				if(mMyWayOverlay!=null)
					myOpenMapView.getOverlays().add(mMyWayOverlay);

				myOpenMapView.invalidate();
				actionBar.setSubtitle("Lunghezza percorso: "+decode.getDistance());
			}
			else {
				// On failure Riprova starts a new request from the latest origin, and Cancel
				// leaves the map without a route.
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setMessage(getResources().getString(R.string.no_route))
				.setCancelable(false)
				.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						new RouteRequest().execute();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}	
			// The spinner is hidden after either outcome.
			progressLay.setVisibility(View.GONE);
			if(MIN_DISTANCE==0)
				addMyLocationOverlay();
		}
	}

	/**
	 * Used in place of the picture marker when MIN_DISTANCE is 0; osmdroid's MyLocationOverlay
	 * follows the device location by itself.
	 */
	private void addMyLocationOverlay() {
		// The overlay of an earlier result stops listening and leaves the map for the new one.
		if(myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
			myOpenMapView.getOverlays().remove(myLocationOverlay);
		}
		myLocationOverlay = new MyLocationOverlay(ctx, myOpenMapView);
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.setDrawAccuracyEnabled(false);
		myOpenMapView.getOverlays().add(myLocationOverlay);
	}

	/**
	 * Draws the user's profile picture, scaled to 40x40 and centred, at the latest fix.
	 */
	private void addMyPosition() {
		Drawable newMarker;
		try {
			// IMAGINE DEL PROFILO DELL'UTENTE.
			Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+CostantStrings.PATH_DB+"/profileImage.png");
			BitmapDrawable scaled = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(bitmap, 40, 40, true));
			scaled.setAntiAlias(true);
			scaled.setDither(true);
			newMarker = scaled;
		} catch(Exception e) {
			// SE NON ESISTE CARICA L'IMGINE DI DEFAULT.
			newMarker = getResources().getDrawable(R.drawable.ic_profileimage);
		}
		OverlayItem io = new OverlayItem(getString(R.string.mio_pos_title), getString(R.string.mio_pos_subtitle),  new GeoPoint( lat, lng));
		io.setMarker(newMarker);
		io.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		ArrayList<OverlayItem> myPosOverlayItem = new ArrayList<OverlayItem>();
		myPosOverlayItem.add(io);
		// Kept in mMyLocationOverlay so the next fix can remove it before a new one is added.
		mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(ctx, myPosOverlayItem, null);
		myOpenMapView.getOverlays().add(mMyLocationOverlay);
		myOpenMapView.invalidate();
	}

	/**
	 * Each call adds a separate one-item overlay, so markers from earlier calls stay on the map.
	 */
	private void addMarker(double lat, double lng, int image) {
		Drawable newMarker;
		newMarker = getResources().getDrawable(image);
		OverlayItem io = new OverlayItem(getString(R.string.mio_pos_title), getString(R.string.mio_pos_subtitle),  new GeoPoint(lat, lng));
		io.setMarker(newMarker);
		io.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		poiOverlayItem = new ArrayList<OverlayItem>();
		poiOverlayItem.add(io);
		ItemizedIconOverlay<OverlayItem> poiOverlay = new ItemizedIconOverlay<OverlayItem>(ctx, poiOverlayItem, null);
		myOpenMapView.getOverlays().add(poiOverlay);
		myOpenMapView.invalidate();
	}

	/**
	 * Parses each "lat!lng" string into a marker with the given icon; a malformed entry throws
	 * NumberFormatException or ArrayIndexOutOfBoundsException. The overlay is returned, not added
	 * to the map.
	 */
	private  ItemizedIconOverlay<OverlayItem> addMarkers(ArrayList<String> placesToView, int image) {
		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		double lat;
		double lng;
		for(String point : placesToView) {
			lat = Double.parseDouble(point.split("!")[0]);
			lng = Double.parseDouble(point.split("!")[1]);
			Log.w("AddMarker", lat + "..");
			Log.w("AddMarker", lng + "..");
			Drawable newMarker;
			newMarker = getResources().getDrawable(image);
			OverlayItem io = new OverlayItem(getString(R.string.mio_pos_title), getString(R.string.mio_pos_subtitle),  new GeoPoint(lat, lng));
			io.setMarker(newMarker);
			items.add(io);
		}
		return  new ItemizedIconOverlay<OverlayItem>(ctx, items, null);
	}

	@Override
	public void getNewWaypoint(String way) {
		Log.w("PASSAGGIO WAY","PASSATO");
		if(NUM_OF_WAYPOINTS<8) {
			// The first waypoint of a route opened without places starts the parameter.
			wayPoint += (wayPoint.length() == 0 ? "&waypoints=optimize:true" : "") + way;
			NUM_OF_WAYPOINTS++;
			Naviga(null);
		}
		else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
			alertDialogBuilder.setMessage(R.string.dialog_max_waypoints).setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			});
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		}
	}

	@Override
	public void addVisited(String poi) {
		// Records a visited place under this session's ID.
		myDatabase.addTotPoiVisited(ID, poi);
	}

	// CALCOLA LA PARTE DA NAVIGARE.
	private class CalculateRoute extends AsyncTask<String, Void, String> {
		/**
		 * Computed on the background thread and applied on the main thread through runOnUiThread.
		 */
		private int nY_Pos;
		private RelativeLayout.LayoutParams layoutParams;
		@Override
		protected String doInBackground(String... params) {
			// list_of_point is null until a route result arrives.
			if(list_of_point!=null) {	
				// Finds the instruction point nearest to the latest fix, in kilometres.
				double min_dist = Double.MAX_VALUE;
				int index = -1; 
				for(int i=0; i<list_of_point.size();i++) {
					RoutePoint tmp = list_of_point.get(i);
					double dist1=distance(lng, lat,tmp.getLng(),tmp.getLat());
					if(dist1<min_dist) {
						min_dist=dist1;
						index=i;
					}
					Log.d("DISTANZA", dist1+"");
					Log.d("DISTANZA", list_of_point.get(i).getInstruction());
					Log.d("DISTANZA", "**************************************");
				}

				// The next entry's distance is compared with how far the fix is from the nearest
				// entry's point.
				double dist2 = list_of_point.get(index+1).getDistanceNumber();
				DecimalFormat df = new DecimalFormat("#0.0000");
				Log.e("DISTANZA", "MIN_DIST: "+df.format(min_dist));
				Log.e("DISTANZA", "DIST: "+dist2);
				// The nearest distance is rounded to four decimals; in locales with a comma
				// separator DecimalFormat writes "0,1235", so the comma is replaced before
				// parsing. Example: 0.05 km with a next step of 0.2 gives diff -0.15, which shows
				// the next row.
				double diff = Double.parseDouble(df.format(min_dist).replace(",", ".")) - dist2;
				Log.d("DISTANZA", "CONTROLLO: "+diff);

				// If the current point is within 0.3 of the next step's distance, the next row is
				// shown, or the current row if it is the last instruction (the row after it is the
				// recompute prompt). Otherwise the last row, the recompute prompt, is shown.
				if(diff<=0.3) {
					if(index+1!= lista.getChildCount()-1){
						nY_Pos= lista.getChildAt(index+1).getTop();
						layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lista.getChildAt(index+1).getHeight());
					}
					else {
						nY_Pos= lista.getChildAt(index).getTop();
						layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lista.getChildAt(index).getHeight());
					}
					Log.w("DISTANZA", "mostrato: "+ list_of_point.get(index).getInstruction());
				} else {
					// list_of_point.size()-1 is the row of the recompute prompt added by
					// RouteRequest.
					nY_Pos= lista.getChildAt(list_of_point.size()-1).getTop();
					layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lista.getChildAt(list_of_point.size()-1).getHeight());
				}
				// Views may only change on the main thread, so the window's size and scroll
				// position are set through runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						scrollView.setLayoutParams(layoutParams);
						scrollView.smoothScrollTo(0, nY_Pos);
					}
				});
			}
			return null;
		}
	}

	/** CHIUDE LA ACTIVITY SALVANDO IL TUTTO SUL DATABASE */
	private void close() {
		// The end time is written as milliseconds, in the same form as the ID.
		myDatabase.insertFinish(new StringBuilder().append(new Date().getTime()).toString());
		// Se il tipo della sessione e' RIDE, altrimenti e' WALK.
		int trip_mode = 1;
		if(prefs.getTripMode()== R.string.ride)
			trip_mode = 0;
		myDatabase.addTripType(trip_mode);
		// No later fix may write to the database closed here.
		locationManager.removeUpdates(locationListener);
		myDatabase.close();
		// SummaryCard gets the ID so it can open the same session data that was just saved.
		finish();

		// APRI L'ACTIVITY
		Intent intent = new Intent(getApplicationContext(),SummaryCard.class);
		intent.putExtra("ID",ID);
		startActivity(intent);
	}

	private class OpenPopUp extends AsyncTask<String, Void, String> {
		/**
		 * A new task runs for each fix, so these fields, and tot in particular, start at their
		 * defaults each time.
		 */
		private POIDatabase db;
		private String actualDB;
		private int tot;

		@Override
		protected String doInBackground(String... params) {
			// Lists the point-of-interest databases to search, in order.
			List<String> dbPaths = FunctionForFile.create_list(ctx);

			// The first place found by the previous lookup is remembered before obj is replaced.
			if(obj != null && obj.size() >0) {
				last_poi = obj.get(0).getName();
			}
			
			// Stops at the first database with any place within 0.2 of the current position; if
			// none has one, tot stays 0 and obj holds the last database's empty result.
			for (int i = 0; i < dbPaths.size(); i++) {
				actualDB = dbPaths.get(i);
				db = new POIDatabase(ctx,actualDB);
				obj = db.getTouristPlace(String.valueOf(lat1), String.valueOf(lng1), 0.2);

				if (obj.size()>0) {
					tot= obj.size();
					break;
				}	
			}
			return null;
		}
		protected void onPostExecute(String result) {
			// Example: if the previous lookup found "X" first and this one finds "X" again,
			// nothing changes; if it finds "Y", the card is replaced, a marker is added and the
			// device vibrates.
			if(tot>0 ) // AGGIORNA SOLO SE IL VALORE E' DIVERSO.
				if(!last_poi.equals(obj.get(0).getName())) {
					Log.e("UPDATE","update near poi");
					act.runOnUiThread(new Runnable() {
						public void run() {
							bottomPoi.removeAllViews();
							// The card gets the current position, the waypoint suffix and the
							// destination as "lat2!lng2", so a choice made from it can change the
							// route.
							ViewNearPlace item = new ViewNearPlace(act,dismissableContainer, obj.get(0).getName(), obj.get(0).getLatPOI(), obj.get(0).getLngPOI(), new StringBuilder().append(obj.get(0).getID()).toString(), obj.get(0).getOther(), obj.get(0).getType(), "",lat1,lng1,wayPoint,lat2+"!"+lng2);							
							bottomPoi.addView(item);
							double lat = Double.parseDouble(obj.get(0).getLngPOI());
							double lng = Double.parseDouble(obj.get(0).getLatPOI());
							addMarker(lat, lng, R.drawable.ic_marker_ways);
						}
					});

					Vibrator v = (Vibrator) MapsRoute2.this.getSystemService(Context.VIBRATOR_SERVICE);
					// The pattern alternates off and on times in milliseconds, starting with a
					// wait: 200 off, 200 on, 500 off, 500 on, 500 off; -1 plays it once.
					long[] pattern = {200, 200, 500, 500, 500}; 
					v.vibrate(pattern, -1);
				}
		}
	}
}
