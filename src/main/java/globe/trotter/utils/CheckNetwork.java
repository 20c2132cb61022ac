/*
 * Two static connectivity checks on ConnectivityManager: one for any connected network, one for
 * Wi-Fi only.
 */
package globe.trotter.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNetwork {

	/**
	 * True when any network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		// A null active network means offline, so the result is false rather than an exception.
		return active != null && active.isConnected();
	}

	/**
	 * True only on a connected Wi-Fi network; callers offer to go on over the mobile network
	 * otherwise.
	 */
	public static boolean haveNetworkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo can return null on a device without Wi-Fi, and that also counts as not
		// connected.
		return wifi != null && wifi.isConnected();
	}
}
