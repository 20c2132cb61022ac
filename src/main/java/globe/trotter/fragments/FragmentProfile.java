/*
 * Builds the user profile page: editable first and last names, a profile picture, and trip
 * statistics read from the profile and GPS databases. onAttach has to run first, since it stores
 * the activity used as context and registers this fragment on MyWorld. onCreateView then fills
 * every field from shared preferences and the databases. Tapping the picture opens a system image
 * picker. A picture path comes back through passDataToFragment, which shows the picture and writes
 * it to external storage. Name edits go back to preferences when the view is destroyed.
 */
package globe.trotter.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import globe.trotter.bike.milano.R;
import globe.trotter.bike.milano.activity.MyWorld;
import globe.trotter.database.GPSDatabase;
import globe.trotter.database.ProfileDatabase;
import globe.trotter.interfaces.ActivityCommunicator;
import globe.trotter.interfaces.ProfileCommunicator;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.MySharedPreferences;
import globe.trotter.utils.StringFunctions;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FragmentProfile extends SherlockFragment implements ProfileCommunicator{
	
	private ActivityCommunicator activityCommunicator;
	private FragmentActivity context;
	private EditText nome,cognome;
	private TextView placeF;
	private TextView placeW;
	private ImageView image;
	private TextView longest;
	private TextView total;
	private ProfileDatabase db;
	private GPSDatabase dbGPS;
	private TextView tot_dist;
	private TextView tot_time;
	private TextView tot_visited;
	private int REQ_CODE_PICK_IMAGE = 0;
	
	public FragmentProfile(){}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		
		nome = (EditText) view.findViewById(R.id.editText1);				
		cognome = (EditText) view.findViewById(R.id.editText2);
		placeF = (TextView) view.findViewById(R.id.textView1);
		placeW = (TextView) view.findViewById(R.id.textView2);
		longest = (TextView) view.findViewById(R.id.textView6);
		total = (TextView) view.findViewById(R.id.textView11);
		tot_dist = (TextView) view.findViewById(R.id.textView12);
		tot_time = (TextView) view.findViewById(R.id.textView13);
		tot_visited = (TextView) view.findViewById(R.id.textView14);

		image = (ImageView) view.findViewById(R.id.image_profile);
		
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setAdjustViewBounds(true);
		
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);

				photoPickerIntent.setType("image/*");
				
				startActivityForResult(photoPickerIntent, REQ_CODE_PICK_IMAGE);
			}
		});
		
		// Any failure in this block falls back to the default profile drawable. That includes a
		// missing or unreadable file, for which decodeFile returns null and tmp.getWidth() then
		// throws.
		try{
			MySharedPreferences prefs = new MySharedPreferences(context);
			
			cognome.setText(prefs.getCognome());
			nome.setText(prefs.getNome());
			Bitmap tmp = BitmapFactory.decodeFile(prefs.getProfileImage());
			double sizeW = (double)image.getWidth()/(double)tmp.getWidth();
			double sizeH = (double)image.getHeight()/(double)tmp.getHeight();
			// The stored picture is scaled to a fixed 300 by 300 pixels, so a non-square source is
			// stretched. CENTER_CROP then fits that bitmap to the view.
			image.setImageBitmap(Bitmap.createScaledBitmap(tmp, 300, 300, false));
		
		}catch(Exception xe){
			xe.printStackTrace();
			image.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_default));
		}
		
		db = new ProfileDatabase(context);
		dbGPS = new GPSDatabase(context, "");
		
		// The GPS database is opened before every query below and closed after the last one.
		dbGPS.open();
		
		String longest_string = dbGPS.getLongestTrip();
		String total_km = dbGPS.getTotalDistance();
		String trip_longest = "";
		long total_time = 0;
		double d = 0;
		DecimalFormat f = new DecimalFormat("#0.00");
		
		try{
						
			DateFormat formatter = new SimpleDateFormat("EEEE d MMMMM yyyy",Locale.getDefault());
			Calendar calendar = Calendar.getInstance();
			// getLongestTrip gives two fields joined by '!': a time in milliseconds, turned here
			// into a title-cased date string, and a distance. With the #0.00 pattern, a distance
			// part of 12.3456 becomes 12.35.
			calendar.setTimeInMillis(Long.parseLong(longest_string.split("!")[0]));
			String data = StringFunctions.titleize(formatter.format(calendar.getTime()));
			d = Double.parseDouble(longest_string.split("!")[1]);
			trip_longest = f.format(d);
			d = Double.parseDouble(total_km);
			total_km = f.format(d);
			total_time = Long.parseLong(dbGPS.getTotalTime());
	
		}catch(Exception ex){
			// On failure, d holds the last value parsed. If total_km was already formatted from d,
			// the two strings match and total_km is kept. Otherwise it still holds the raw
			// database string and is replaced by 0. trip_longest stays empty and total_time stays
			// 0 when their step did not finish.
			if (!f.format(d).equals(total_km))
				total_km = "0";
			ex.printStackTrace();
		}
		
		placeF.setText(""+db.getFavouriteCount());
		placeW.setText(""+db.getWorstCount());
		longest.setText(""+trip_longest+" km");
		total.setText(""+dbGPS.getTotalJourney());
		tot_dist.setText(""+total_km+" km");
		tot_time.setText(StringFunctions.formatTime(total_time));
		tot_visited.setText(dbGPS.getTotPoiVisited());
		
		dbGPS.close();
		
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		context = this.getActivity();
		activityCommunicator = (ActivityCommunicator) context;

		((MyWorld) context).fragmentProfile = this;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		MySharedPreferences prefs = new MySharedPreferences(context);
		
		// This save pairs with the load in onCreateView, so edits survive the view being rebuilt.
		prefs.setCognome(cognome.getText().toString());
		prefs.setNome(nome.getText().toString());
				
		Log.w("FragmentProfile", "destroyed");
	}

	@Override
	public void passDataToFragment(String picturePath) {
		
		Bitmap b = BitmapFactory.decodeFile(picturePath);
		
		image.setImageBitmap(b);
		// The drawing cache holds the picture as the ImageView renders it, cropped and at the
		// view's size. That bitmap, not the original file, is what gets saved.
		image.buildDrawingCache();
		saveImage(image.getDrawingCache());
		
	}
	
	private void saveImage(Bitmap scaleBitmapImage) {
		FileOutputStream out = null;
			try {
				// Every save writes the same profileImage.png under the PATH_DB folder of external
				// storage, replacing the previous one. The quality value 100 has no effect for
				// lossless PNG.
				String fileName = Environment.getExternalStorageDirectory()+CostantStrings.PATH_DB + "/profileImage.png";
				out = new FileOutputStream(fileName);
				scaleBitmapImage.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				
			}catch (IOException e) {
				e.printStackTrace();
			}
	}
}
