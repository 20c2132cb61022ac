/*
 * Builds one list row for a place near a route from the view_poi layout, with title, description,
 * count, distance, thumbnail, and a favourite or worst marker read from the profile database. A
 * swipe removes the row from the container passed to the constructor. Tapping the row opens a menu
 * that adds the place as a waypoint or opens its description through the hosting activity, which
 * must therefore be a MapsRoute2. A separate button records a favourite or worst, deletes the
 * place or shares it.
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
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import globe.trotter.bike.milano.R;
import globe.trotter.bike.milano.activity.Extra;
import globe.trotter.bike.milano.activity.MapsRoute2;
import globe.trotter.database.POIDatabase;
import globe.trotter.database.ProfileDatabase;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.MySharedPreferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class ViewNearPlace extends LinearLayout {

	private String name;
	private MySharedPreferences prefs;
	private LinearLayout entry = this;
	private int n_of_bike = R.string.n_of_bike;
	private int img = R.drawable.monumento;

	CharSequence[] markMenu = {getResources().getString(R.string.favourite),getResources().getString(R.string.worst),getResources().getString(R.string.delete) ,getResources().getString(R.string.share)};
	CharSequence[] itemMenu = {getResources().getString(R.string.navitage),getResources().getString(R.string.description),getResources().getString(R.string.cancel)};


	/**
	 * The callback reads dismissableContainer only when a dismiss happens, after the constructor
	 * has set it, even though this field is initialized earlier.
	 */
	OnTouchListener  swipeDismissListener = new SwipeDismissTouchListener(
			this,
			null, 
			new SwipeDismissTouchListener.OnDismissCallback() {
				public void onDismiss(View view, Object token) {
					Log.w("MyOnTouchListner","onDismiss");
					dismissableContainer.removeView(entry);
				}
			});
	
	
	 OnClickListener actionMenuListener =  new OnClickListener() {
		@Override
		public void onClick(View v) {			
			Log.w("MyOnClickListener2","click on view");
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setItems(itemMenu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch(item){
					case 0:
						((MapsRoute2)context).getNewWaypoint("%7C"+ lng_poi+","+lat_poi);					
					break;	
					case 1:					
						((MapsRoute2)context).addVisited(POI_ID+"!"+typeOfPoi);
						Intent intent = new Intent(act, Extra.class);
						intent.putExtra("id",POI_ID+""); 
						intent.putExtra("lat",lat_poi);
						intent.putExtra("lng",lng_poi); 
						intent.putExtra("type",typeOfPoi+"");
						intent.putExtra("titolo",name);
						act.startActivity(intent); 		
					break;	
					default:
						break;
					}
				}});
			AlertDialog alert = builder.create();
			alert.show();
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
	private ViewGroup dismissableContainer;
	private String wayPoints;
	private String end;

	private Activity context;
	
	/**
	 * dismissableContainer is the group a swipe removes this row from; lat_pos and lng_pos are the
	 * user's position; wayPoint and end are only stored.
	 */
	public ViewNearPlace(Activity activity,ViewGroup dismissableContainer,
			final String nome, final String lat,final String lng,
			final String ID, String other, final String type, final String dbName,
			final String lat_pos, final String lng_pos,
			final String wayPoint, final String end) {
		super(activity);
		lang = Locale.getDefault().getLanguage();
		typeOfPoi = type;
		lat_poi = lat;lng_poi = lng;POI_ID = ID;act = activity;databaseName = dbName;name= nome.trim();
		wayPoints =wayPoint;
		this.end = end;
		this.dismissableContainer=dismissableContainer;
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

		entry.setClickable(true);
		thisView.setBackgroundResource(prefs.getThemeDrawable());
		
		extra.setVisibility(View.GONE);
		favourite.setVisibility(View.GONE);
		shit.setVisibility(View.GONE);
		boolean fav = dbProfile.poiFavouriteExist(POI_ID, typeOfPoi);
		if(fav){
			favourite.setVisibility(View.VISIBLE);
		}else{
			if(dbProfile.poiWorstExist(POI_ID)){
				shit.setVisibility(View.VISIBLE);
			}
		}
		// Both handlers go on the outer layout, not on the inner RelativeLayout used for the
		// background.
		entry.setOnClickListener(actionMenuListener);
		entry.setOnTouchListener(swipeDismissListener);
		this.context = activity; 
		
		delete.setBackgroundResource(prefs.getThemeDrawable());
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				// Unlike the row for bikes, favourite and worst here only write to the database;
				// the marker icons change only when the row is built again.
				builder.setItems(markMenu, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch(item){
						case 0: 
							dbProfile.addFavourite(databaseName, POI_ID, typeOfPoi, lat_poi, lng_poi , lat_pos , lng_pos , "");
							break;	
						case 1: 
							dbProfile.addWorst(databaseName,POI_ID, typeOfPoi, lat_poi, lng_poi, lat_pos, lng_pos, "");
							break;			
						case 2:
							// Deletes through the POI database named by databaseName, then
							// detaches this row from whatever parent holds it.
							POIDatabase db = new POIDatabase(act, databaseName);
							db.deletePOI(POI_ID,POI_ID,typeOfPoi);
							ViewManager myManager = (ViewManager)entry.getParent();
							myManager.removeView(entry);
							break;	
						case 3: 
							// Shares a plain-text subject and a message with the trimmed name
							// through the system chooser.
							Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Ti consiglio di visitare.. ");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, name.trim()+" è davvero bellissimo.");
							act.startActivity(Intent.createChooser(shareIntent, "Share"));												
							break;	
						default:
							break;
						}
					}});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});


		// An empty description is shown as " - "; one with a dash after its first character gets
		// "02" in front, while a leading dash leaves it unchanged.
		if(other.equals("")) other = " - ";
		else if (other.indexOf("-")>0) { 
			other = "02" + other;
		}
		loadFromExtras(image,ID + type + ".JPG");
		
		title.setText(name.trim());
		description.setText(other);
		
		try {
			// Shown as a count only when the type parses as an integer; otherwise the text is left
			// empty.
			typeTv.setText(getResources().getString(n_of_bike)+" "+Integer.parseInt(typeOfPoi));
		} catch (Exception e) {
			typeTv.setText("");
		}
		String kmMiglia = " Km ";
		if(this.lang.contains("en")) kmMiglia = " Miles ";
		try {
			String dist = distance(Double.parseDouble(lat),Double.parseDouble(lng),Double.parseDouble(lng_pos),Double.parseDouble(lat_pos));
			distanza.setText(dist + kmMiglia + getResources().getString(R.string.from_you));
		} catch (Exception e) {
			// A parse failure, such as a null user position, only hides the distance; the menus
			// and handlers stay as set.
			distanza.setVisibility(View.GONE);
		}
	}

	// Spherical law of cosines, result in km, or in miles on an English device, with two decimals
	public String distance(double lng, double lat, double lng2, double lat2) {

		double earthRadius = 6378.0;
		if(this.lang.contains("en")) earthRadius = 3963.19;
		lng = deg2rad(lng);
		lat = deg2rad(lat);
		lng2 = deg2rad(lng2);
		lat2 = deg2rad(lat2);
		// Same formula as in the row for bikes: two equator points one degree apart come to about
		// 111.32 km.
		double distc = Math.acos( Math.cos(lng2-lng) * Math.cos(lat) * Math.cos(lat2) 
				+Math.sin(lat) * Math.sin(lat2) ) * earthRadius;
		NumberFormat numfmt = new DecimalFormat("0.00");
		return numfmt.format(distc);
	}
	private double deg2rad(double deg){
		return deg * Math.PI / 180.0;
	}

	/**
	 * Reads ID followed by type plus ".JPG" from the extras path without extracting anything; if
	 * no bitmap loads, the monumento drawable held in img is shown.
	 */
	private void loadFromExtras(ImageView image, String file) {
		String image_off = Environment.getExternalStorageDirectory().getPath()+ 
				CostantStrings.PATH_EXTRA + file;
		
		Bitmap bmImg = BitmapLoader.loadBitmap(image_off,60,100); 
		image.setScaleType(ScaleType.CENTER_CROP);
		if(bmImg !=null){
			image.setImageBitmap(bmImg);
		}else{
			image.setScaleType(ScaleType.CENTER_CROP);
			image.setImageResource(img);
		}
	}	
}
