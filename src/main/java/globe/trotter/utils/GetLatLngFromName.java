/*
 * Turns a place name into a latitude/longitude pair through the platform Geocoder, asking it for
 * at most one match.
 */
package globe.trotter.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

public class GetLatLngFromName {
	private Context ctx;

	public GetLatLngFromName(Context ctx){
		this.ctx = ctx;
	}

	public double[] getLatLng(String name){
		// Returned when the geocoder finds nothing or throws IOException, so a point at latitude
		// 0, longitude 0 also stands for "not found".
		double[] result = {0.0, 0.0};

		Geocoder geocoder = new Geocoder(ctx);

		try {
			List<Address> listAddress = geocoder.getFromLocationName(name, 1); 

			if(listAddress!=null && !listAddress.isEmpty()){

				double latitude = listAddress.get(0).getLatitude();
				double longitude = listAddress.get(0).getLongitude();

				return new double[]{latitude,longitude};
			}
		} catch (IOException e) { e.printStackTrace(); }

		return result;
	}

}
