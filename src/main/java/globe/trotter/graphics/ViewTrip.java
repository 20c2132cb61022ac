/*
 * A clickable card for one recorded trip. The constructor turns the ID into a localized date title
 * when it parses as epoch milliseconds, formats the distance, loads a thumbnail named after the ID
 * from external storage, fills five rating stars and picks a ride or walk icon. Clicking the card
 * opens SummaryCard with the same ID, using request code 3333. distance is a separate great-circle
 * helper that returns formatted text.
 */
package globe.trotter.graphics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import globe.trotter.bike.milano.R;
import globe.trotter.bike.milano.activity.SummaryCard;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.MySharedPreferences;
import globe.trotter.utils.StringFunctions;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ViewTrip extends LinearLayout {
	private RelativeLayout thisView;
	private Activity act;
	private String ID = "";
	private MySharedPreferences prefs;

	/**
	 * ID is read at click time, so the listener passes the value stored by the constructor.
	 */
	OnClickListener MyOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

				Intent intent = new Intent(getContext(), SummaryCard.class);
				intent.putExtra("ID", ID);
				act.startActivityForResult(intent, 3333);

		}
	};

	public ViewTrip(Activity act, String ID, String distanza, int vote,
			int mezzo) {
		super(act);

		this.act = act;
		this.ID = ID;

		// Falls back to the raw ID when it is not a timestamp
		String titolo = ID;
		try {
			DateFormat formatter = new SimpleDateFormat("EEEE d MMMM yyyy",
					Locale.getDefault());
			Calendar calendar = Calendar.getInstance();
			// A non-numeric ID makes parseLong throw, and the catch keeps the title as the ID.
			calendar.setTimeInMillis(Long.parseLong(ID));
			titolo = formatter.format(calendar.getTime());
			titolo = StringFunctions.titleize(titolo);
		} catch (Exception e) {
		}
		View.inflate(act, R.layout.view_trip, this);
		prefs = new MySharedPreferences(act);
		final ImageView imgIcon = (ImageView) findViewById(R.id.icona_poi);
		ImageView type = (ImageView) findViewById(R.id.icona_type);
		TextView titoloTv = (TextView) findViewById(R.id.title);
		TextView testoTv = (TextView) findViewById(R.id.distance);
		thisView = (RelativeLayout) findViewById(R.id.linearLayout1);
		thisView.setClickable(true);
		thisView.setBackgroundResource(prefs.getThemeDrawable());
		thisView.setOnClickListener(MyOnClickListener);
		titoloTv.setText(titolo);

		DecimalFormat distanceFormat = new DecimalFormat("#0.00");

		// distanza must parse as a double; nothing catches a failure here, so the constructor
		// would throw. For example, "3.456" shows as "3.46 km", with the locale's decimal
		// separator.
		testoTv.setText("Distanza percorsa: "
				+ distanceFormat.format(Double.parseDouble(distanza)) + " km");

		try {
			// decodeFile returns null for a missing or undecodable file. Scaling it then throws,
			// and the catch keeps the layout's default image. A loaded image is scaled to 234 by
			// 150 pixels.
			Bitmap icon = BitmapFactory
					.decodeFile(Environment.getExternalStorageDirectory()
							+ CostantStrings.PATH_EXTRA +"/"+ ID + ".png");
			imgIcon.setImageDrawable(new BitmapDrawable(getResources(),
					Bitmap.createScaledBitmap(icon, 234, 150, true)));

		} catch (Exception e) {
		}
		getVote(vote);
		// A mezzo of 0 means a ride; any other value shows the walk icon.
		if (mezzo == 0)
			type.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_ride));
		else
			type.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_walk));

	}

	public String distance(double lon1, double lat1, double lon2, double lat2) {
		double longitude1 = deg2rad(lon1);
		double latitude1 = deg2rad(lat1);
		double longitude2 = deg2rad(lon2);
		double latitude2 = deg2rad(lat2);
		// Earth's radius in kilometers
		double earthRadius = 6378;
		// Spherical law of cosines
		NumberFormat numfmt = new DecimalFormat("0.00");
		// Example: from (0, 0) to (0, 1) gives acos(cos 0.017453) = 0.017453 rad, times 6378 =
		// 111.32.
		return (numfmt.format(earthRadius
				* (Math.acos(Math.cos(longitude2 - longitude1)
						* Math.cos(latitude1) * Math.cos(latitude2)
						+ Math.sin(latitude1) * Math.sin(latitude2)))));

	}

	// Converts decimal degrees to radians
	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	/**
	 * All five stars are switched off, then the first vote of them are switched on; for example,
	 * vote 3 lights stars 1 to 3. A vote of 0 or less leaves all stars off, and a vote above 5
	 * would index past the list.
	 */
	private void getVote(int vote) {
		ArrayList<ImageView> rate = new ArrayList<ImageView>();
		int img_off = R.drawable.ic_fav_off;
		int img_on = R.drawable.ic_fav_on;
		rate.add((ImageView) findViewById(R.id.rating1));
		rate.add((ImageView) findViewById(R.id.rating2));
		rate.add((ImageView) findViewById(R.id.rating3));
		rate.add((ImageView) findViewById(R.id.rating4));
		rate.add((ImageView) findViewById(R.id.rating5));
		for (int i = 0; i < rate.size(); i++) {
			rate.get(i).setImageDrawable(getResources().getDrawable(img_off));
		}
		for (int i = 0; i < vote; i++) {
			rate.get(i).setImageDrawable(getResources().getDrawable(img_on));
		}
	}

}
