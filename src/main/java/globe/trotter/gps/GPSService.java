/*
 * Background service that listens for location fixes and rebroadcasts the latest one to the app.
 * onStart registers for updates from the provider chosen by LocationManager's helper and starts a
 * self-repeating Handler task. onLocationChanged only stores the fix, and the task sends it every
 * 10 seconds as a BROADCAST_ACTION intent. onDestroy cancels both the task and the location
 * updates. Binding is not supported, since onBind returns null.
 */
package globe.trotter.gps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import globe.trotter.utils.LocationMan;

/**
 * Service che intercetta i cambiamenti della posizione e 
 * manda un broadcast contenente la posizione
 *
 */

public class GPSService extends Service implements
		LocationListener {

	public static String BROADCAST_ACTION = "globe.trotter.bike.milano.activity";
	/**
	 * Created once in onCreate and reused for every broadcast, with the lat and lng extras
	 * overwritten each time.
	 */
	Intent intent;
	
	private LocationManager locationManager;
	private LocationMan locationMan;
	private Location location;
	private String provider;
	// Time / Space ref for gps request
	int TIME_TO_REF = 6000;
	int SPACE_TO_REF = 10;

	private String TAG = "GPS_SERVICE"; // Debug

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		intent = new Intent(BROADCAST_ACTION);
		Log.w(TAG, "Servizio Creato");
	}
	
	  @Override
	  public void onDestroy() {
	    super.onDestroy();
	    handler.removeCallbacks(sendUpdatesToUI);
	    // Stops the location updates requested in onStart; a service never started has none.
	    if (locationManager != null)
	    	locationManager.removeUpdates(this);
	    Log.w(TAG, "Servizio morto");
	  }

	  private final Handler handler = new Handler();

	  int counter=0;

	  // Intervallo per mandare il broadcast
	  private Runnable sendUpdatesToUI = new Runnable() {

	    public void run() {
	      sendLocationBroadcast();
	      // Reposts itself, so broadcasts repeat every 10 s until onDestroy removes the callback.
	      handler.postDelayed(this, 10000);
	    }
	  };

	  @Override
	  public void onStart(Intent intent, int startId) {
	    super.onStart(intent, startId);
	    // Clearing any pending run first means a repeated onStart does not start a second loop;
	    // the first broadcast comes after 1 s.
	    handler.removeCallbacks(sendUpdatesToUI);
	    handler.postDelayed(sendUpdatesToUI, 1000);
	    Log.w(TAG, "Servizio Avviato");

	    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    locationMan = new LocationMan(null, getApplicationContext(), 0, false);
	    provider = locationMan.locationTypeRequest(locationManager);
	    locationManager.requestLocationUpdates(provider, TIME_TO_REF,
	    		SPACE_TO_REF, this);
	  }
	  
	 private void sendLocationBroadcast() {
	    Log.d(TAG, "entered sendLocationBroadcast");

	    // Nessuna posizione ancora ricevuta
	    if (location == null) {
	    	return;
	    }

	    // Coordinates are sent as strings, so receivers must parse them, and a fix can be up to 10
	    // s old when sent.
	    intent.putExtra("lat", ""+location.getLatitude());
	    intent.putExtra("lng", ""+location.getLongitude());
	    sendBroadcast(intent);
	  }

	@Override
	public void onLocationChanged(Location loc) {
		Log.w(TAG, "onLocationChanged");
		Log.w(TAG, "LAT : " + loc.getLatitude());
		Log.w(TAG, "LNG : " + loc.getLongitude());
		location = loc;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
