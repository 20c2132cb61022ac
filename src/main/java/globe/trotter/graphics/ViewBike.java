/*
 * Builds one list row for a point of interest from the view_poi layout, filling in the title,
 * description, count, distance from the user and thumbnail, and showing a favourite or worst
 * marker read from the profile database. The constructor picks one of three tap behaviours: hand
 * the place back to the calling activity, toggle it in the static waypoint lists on BeforeStart,
 * or open an action menu that routes to it, opens its description or shares it. A separate button
 * on the row opens a menu that records the place as a favourite or as worst. The listeners read
 * fields that the constructor fills, so they rely on construction having finished before any
 * click.
 */
package globe.trotter.graphics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import globe.trotter.bike.milano.R;
import globe.trotter.bike.milano.activity.BeforeStart;
import globe.trotter.bike.milano.activity.Extra;
import globe.trotter.bike.milano.activity.FreeTour;
import globe.trotter.bike.milano.activity.MapsRoute2;
import globe.trotter.database.POIDatabase;
import globe.trotter.database.ProfileDatabase;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.Decompress;
import globe.trotter.utils.MySharedPreferences;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class ViewBike extends LinearLayout{

	private String name;
	private MySharedPreferences prefs;
	private LinearLayout entry = this;
	private int n_of_bike = R.string.n_of_bike;
	private int img;

	/**
	 * These arrays call getResources() during field initialization, which Java runs after the
	 * LinearLayout super constructor has returned, so the resources are already available.
	 */
	CharSequence[] markMenu = {getResources().getString(R.string.favourite),getResources().getString(R.string.worst)};
	CharSequence[] itemMenu = {getResources().getString(R.string.navitage),getResources().getString(R.string.description), 
			getResources().getString(R.string.share), getResources().getString(R.string.cancel)};
	CharSequence[] shortItemMenu = {getResources().getString(R.string.navitage), 
			getResources().getString(R.string.share), getResources().getString(R.string.cancel)};	
	/**
	 * Swapped to shortItemMenu for bike and bike-lane icons; the item switch compares these arrays by
	 * reference, so reassign only to itemMenu or shortItemMenu.
	 */
	CharSequence[] actionToView = itemMenu;
	
	
	/**
	 * Returns result code 100 to the activity that started this one, with the trimmed name under
	 * "result" and "lng!lat" under "geo", then finishes that activity.
	 */
	OnClickListener returnPlaceListener =  new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("result",name);
			returnIntent.putExtra("geo", lng_poi+"!"+lat_poi);
			act.setResult(100,returnIntent);
			act.finish();
		}
	};

	OnClickListener actionMenuListener =  new OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setItems(actionToView, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Item indexes depend on the array shown: with itemMenu 1 is description and 2
					// is share; with shortItemMenu 1 is share and 2 is cancel, which does nothing.
					switch(item){
					case 0:
						getDirections();
					break;	
					case 1:
						if(actionToView == itemMenu)
							readDescription();
						else
							share();
					break;	
					case 2:
						if(actionToView != shortItemMenu)
							share();
					break;
					default:
						break;
					}
				}});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	OnClickListener toggleWaypointListener =  new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// A place is identified by the key "lng!lat!name", the same key the constructor uses
			// to highlight rows that are already selected; placesToView holds keys and
			// placesToViewList holds labels at matching indexes, so they are always changed
			// together.
			int index = BeforeStart.placesToView.indexOf(lng_poi+"!"+lat_poi+"!"+name);
			Log.e("INDEX",lng_poi+"!"+lat_poi+"!"+name);
			if(index<0){
				// Once eight labels are held, further taps on unselected rows only show the limit
				// dialog.
				if(BeforeStart.placesToViewList.size()<8){
					thisView.setBackgroundResource(prefs.getColorSelect());
					BeforeStart.placesToView.add(lng_poi+"!"+lat_poi+"!"+name);
					// The label keeps only the first letter upper case, for example "DUOMO"
					// becomes " · Duomo".
					BeforeStart.placesToViewList.add(" \u00b7 "+name.substring(0,1).toUpperCase()+name.substring(1).toLowerCase());
				}else{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
					
					alertDialogBuilder
							.setMessage(R.string.dialog_max_waypoints)
							.setCancelable(false)
							.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
							AlertDialog alert = alertDialogBuilder.create();
							alert.show();
				}
			}else{
				// Tapping a selected row restores the theme background and drops its key and its
				// label at the same index.
				thisView.setBackgroundResource(prefs.getThemeDrawable());
				BeforeStart.placesToView.remove(index);
				BeforeStart.placesToViewList.remove(index);
			}
		}
	};

	private Activity act;

	private RelativeLayout thisView;

	private String typeOfPoi;

	private String lng_poi;

	private String lat_poi;

	private String lang;

	private String databaseName;

	private String POI_ID;

	private ProfileDatabase dbProfile;

	private Activity context;
	
	/**
	 * lat and lng are the place's coordinates and lat_pos and lng_pos are the user's; img is the
	 * fallback thumbnail and also picks the menu, since the bike and bike-lane icons get the short
	 * one.
	 */
	public ViewBike(Activity activity, final String nome, final String lat,final String lng,
			final String ID, String other, final String type, final String dbName,
			final String lat_pos, final String lng_pos, int img, boolean closeWhenTap, boolean multiSelect) {
		super(activity);
		lang = Locale.getDefault().getLanguage();
		typeOfPoi = type;
		lat_poi = lat;lng_poi = lng;POI_ID = ID;act = activity;databaseName = dbName;name= nome.trim();
		if(R.drawable.ic_bike == img || R.drawable.ic_bike_lane == img){
			actionToView = shortItemMenu;
		}
		this.img = img;
		View.inflate(act, R.layout.view_poi, this);
		prefs = new MySharedPreferences(act);
		dbProfile = new ProfileDatabase(activity);
		ImageView	image = (ImageView) this.findViewById(R.id.icona_poi);   
		ImageView	delete = (ImageView) this.findViewById(R.id.delete);
		ImageView	extra = (ImageView) this.findViewById(R.id.icona_extra);
		final ImageView	favourite = (ImageView) this.findViewById(R.id.icona_favourite);
		final ImageView	shit = (ImageView) this.findViewById(R.id.icona_shit);
		TextView	title = (TextView) this.findViewById(R.id.title);   
		TextView	description = (TextView) this.findViewById(R.id.other);
		TextView	typeTv = (TextView) this.findViewById(R.id.type);
		TextView	distanza = (TextView) this.findViewById(R.id.distance);
		thisView = (RelativeLayout) this.findViewById(R.id.linearLayout1);

		thisView.setClickable(true);
		thisView.setBackgroundResource(prefs.getThemeDrawable());

		// closeWhenTap takes precedence over multiSelect; with neither set, a tap opens the action
		// menu.
		if(closeWhenTap){
			thisView.setOnClickListener(returnPlaceListener);
		}else if(multiSelect){
			thisView.setOnClickListener(toggleWaypointListener);
			// Rows already in the waypoint list start highlighted, so earlier selections stay
			// visible when the list is built again.
			int index = BeforeStart.placesToView.indexOf(lng_poi+"!"+lat_poi+"!"+name);
			if(index>=0){
				thisView.setBackgroundResource(prefs.getColorSelect());
			}								
		}else{
			thisView.setOnClickListener(actionMenuListener);
		}

		extra.setVisibility(View.GONE);
		favourite.setVisibility(View.GONE);
		shit.setVisibility(View.GONE);
		// At most one marker shows: the worst lookup runs only when the place is not a favourite.
		boolean fav = dbProfile.poiFavouriteExist(POI_ID, typeOfPoi);
		if(fav){
			favourite.setVisibility(View.VISIBLE);
		}else{
			if(dbProfile.poiWorstExist(POI_ID)){
				shit.setVisibility(View.VISIBLE);
			}
		}

		delete.setBackgroundResource(prefs.getThemeDrawable());
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				// A choice writes the place and the user's position to the profile database and
				// shows the matching icon at once, without rebuilding the row.
				builder.setItems(markMenu, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch(item){
						case 0: 
							dbProfile.addFavourite(databaseName, POI_ID, typeOfPoi, lat_poi, lng_poi , lat_pos , lng_pos , "");
							favourite.setVisibility(View.VISIBLE);
							break;	
						case 1: 
							dbProfile.addWorst(databaseName,POI_ID, typeOfPoi, lat_poi, lng_poi, lat_pos, lng_pos, "");
							shit.setVisibility(View.VISIBLE);
							break;			
						case 2:
							POIDatabase db = new POIDatabase(act, Environment.getExternalStorageDirectory()+CostantStrings.PATH_DB+"db");
							db.deletePOI(POI_ID,POI_ID,typeOfPoi);
							ViewManager myManager = (ViewManager)entry.getParent();
							myManager.removeView(entry);
							break;	
						default:
							break;
						}
					}});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});


		loadFromExtras(image,ID + type + ".JPG");
		
		title.setText(name.trim());
		description.setText(other);
		
		try {
			// typeOfPoi is shown as a count after the n_of_bike label when it parses as an
			// integer; a non-numeric type leaves the text empty.
			typeTv.setText(getResources().getString(n_of_bike)+" "+Integer.parseInt(typeOfPoi));
		} catch (Exception e) {
			typeTv.setText("");
		}
		String kmMiglia = " Km ";
		// The unit uses the same language test as distance(), so the number and its label agree.
		if(this.lang.contains("en")) kmMiglia = " Miles ";
		try {
			String dist = distance(Double.parseDouble(lat),Double.parseDouble(lng),Double.parseDouble(lng_pos),Double.parseDouble(lat_pos));
			distanza.setText(dist + kmMiglia + getResources().getString(R.string.from_you));
		} catch (Exception e) {
			// Any parse failure, including a null position, which makes parseDouble throw, hides
			// the distance and the button and installs the action menu as the tap handler,
			// overriding the return or waypoint mode chosen above.
			distanza.setVisibility(View.GONE);
			delete.setVisibility(View.INVISIBLE);
			thisView.setOnClickListener(actionMenuListener);
		}
		context = activity;
	}

	// Spherical law of cosines, result in km, or in miles on an English device, with two decimals
	public String distance(double lng, double lat, double lng2, double lat2) {

		// These are the Earth's equatorial radius in kilometres and in miles.
		double earthRadius = 6378.0;
		if(this.lang.contains("en")) earthRadius = 3963.19;
		lng = deg2rad(lng);
		lat = deg2rad(lat);
		lng2 = deg2rad(lng2);
		lat2 = deg2rad(lat2);
		// Worked example: two points on the equator one degree apart give acos(cos 0.017453) =
		// 0.017453 rad, which times 6378 is about 111.32 km.
		double distc = Math.acos( Math.cos(lng2-lng) * Math.cos(lat) * Math.cos(lat2) 
				+Math.sin(lat) * Math.sin(lat2) ) * earthRadius;
		// DecimalFormat uses the default locale's symbols, so the result can read "111,32" on a
		// device whose decimal separator is a comma.
		NumberFormat numfmt = new DecimalFormat("0.00");
		return numfmt.format(distc);
	}
	private double deg2rad(double deg){
		return deg * Math.PI / 180.0;
	}

	private void readDescription() {
		// Marks the place as visited when the hosting activity is a FreeTour; for any other host
		// the cast fails, the failure is logged, and the Extra screen still opens.
		try{
			((FreeTour) context).addVisited(POI_ID+"!"+typeOfPoi);
		}catch (Exception e) {
			Log.i("GlobeTrotter", "no free tour");
		}
		
		
		Intent intent = new Intent(act, Extra.class);
		intent.putExtra("id",POI_ID+""); 
		intent.putExtra("lat",lat_poi);
		intent.putExtra("lng",lng_poi); 
		intent.putExtra("type",typeOfPoi+"");
		intent.putExtra("titolo",name);
		act.startActivity(intent); 
	}
	private void share(){
		// Opens the system chooser with a plain-text subject and a message built from the trimmed
		// name.
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Ti consiglio di visitare.. ");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, name.trim()+" è davvero bellissimo.");
		act.startActivity(Intent.createChooser(shareIntent, "Share"));
	}

	private void getDirections() {
		// The destination goes to MapsRoute2 as "lng!lat", the same order used for the "geo"
		// result.
		String end = lng_poi+"!"+lat_poi;
		Intent intent = new Intent(act, MapsRoute2.class);
		intent.putExtra("end",end);
		act.startActivity(intent); 
	}
	private void loadFromExtras(ImageView image, String file) {
		// The thumbnail file is named ID followed by type, for example ID "12" and type "3" give
		// "123.JPG".
		String image_off = Environment.getExternalStorageDirectory().getPath()+ 
				CostantStrings.PATH_EXTRA + file;
		File myFile = new File(image_off);
		if(!myFile.exists()){			
			// When the file is absent, Decompress searches the extras zip for it before the load
			// is attempted; if no bitmap loads, the img resource is shown instead.
			Decompress dec = new Decompress(Environment.getExternalStorageDirectory()+CostantStrings.PATH_DB+"extras-milano.zip", Environment.getExternalStorageDirectory()+CostantStrings.PATH_DB);
			dec.searchIntoZip("extras/"+file);
			Log.w("VIEW BIKE","File extraction");
		}		
		Bitmap bmImg = BitmapLoader.loadBitmap(image_off, 60, 100); 
		image.setScaleType(ScaleType.CENTER_CROP);
		if(bmImg !=null){
			image.setImageBitmap(bmImg);
		}else{
			image.setScaleType(ScaleType.CENTER_CROP);
			image.setImageResource(img);
		}
	}	
}
