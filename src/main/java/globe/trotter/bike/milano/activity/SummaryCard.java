/*
 * Shows the summary of one recorded trip, identified by the start time in milliseconds that
 * arrives as the "ID" extra. onCreate reads distance, end time, weather, trip type, GPS points and
 * rating from a per-trip GPSDatabase, then fills the stats panel and an osmdroid map with the
 * route and start/stop pins. Menu items swap the stats panel for a list of visited POIs, which are
 * looked up in a separate POIDatabase. Rating taps and the mode flip write back to the trip
 * database and set a flag that makes leaving return RESULT_OK. On destroy the database is closed
 * and a snapshot of the map is saved as a PNG.
 */
package globe.trotter.bike.milano.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import globe.trotter.anim.FlipAnimator;
import globe.trotter.bike.milano.R;
import globe.trotter.database.GPSDatabase;
import globe.trotter.database.ObjectDB;
import globe.trotter.database.POIDatabase;
import globe.trotter.graphics.SetActionBarThemed;
import globe.trotter.graphics.ViewBike;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.MySharedPreferences;
import globe.trotter.utils.StringFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Screen for a single trip; it keeps its GPSDatabase open from onCreate until onDestroy, and the
 * menu, vote and mode callbacks all use that same connection.
 */
public class SummaryCard extends SherlockActivity {

	private TextView distanceTravelled, timeTravelled;
	private TextView visited_poi;
	private TextView gradi;
	private TextView title_tv;
	private TextView speed;
	private ArrayList<ImageView> ratings = new ArrayList<ImageView>();
	private ImageView weatherImg, tripModeImg, tripModeImg2, profileImage;

	/**
	 * Route points in recorded order; index 0 is used as the start pin and map centre, and the
	 * last index is used as the stop pin.
	 */
	private ArrayList<GeoPoint> geo;
	private MapView myOpenMapView;
	private MapController myMapController;
	private LinearLayout view_poi;
	private ScrollView scrollSummary;
	private ScrollView scrollPoi;
	private GPSDatabase myDatabase;
	private Activity act = this;
	private MySharedPreferences prefs;
	private String tripID;
	private ActionBar actionBar;
	// controllo per vedere che la lista e' stata popolata
	protected boolean ADDED = false;
	/**
	 * Set by a rating change or a mode flip; both exit paths check it to decide whether to report
	 * RESULT_OK to the caller.
	 */
	private boolean UPDATE_VOTE = false;
	/**
	 * Map height saved just before expanding, so that collapsing can restore the layout height.
	 */
	private int HEIGHT_MAP;
	/**
	 * Mirrors the trip type: 0 when the stored type is 0 and the first mode image is shown, 1
	 * otherwise.
	 */
	private int mode = 0;

	/**
	 * Set to the stats panel in onCreate; the slide-in listener compares against it to decide
	 * whether to hide the POI panel.
	 */
	private Object curSlidingImage;
	private Animation animationSlideInLeft;
	private Animation animationSlideOutRight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new MySharedPreferences(this);
		setTheme(prefs.getTheme());

		actionBar = SetActionBarThemed.setActionBar(getSupportActionBar(),
				getApplicationContext(), prefs);

		setContentView(R.layout.activity_summary_card);
		actionBar.setIcon(R.drawable.ic_home_free);

		Bundle b = getIntent().getExtras();
		// tripID is both the database key and the trip start time in milliseconds, so it is later
		// parsed as a long for the title and the duration.
		tripID = b.getString("ID");

		myOpenMapView = (MapView) findViewById(R.id.openmapview);
		profileImage = (ImageView) findViewById(R.id.image_profile);
		distanceTravelled = (TextView) findViewById(R.id.textView1);
		timeTravelled = (TextView) findViewById(R.id.textView2);
		speed = (TextView) findViewById(R.id.textView6);
		title_tv = (TextView) findViewById(R.id.title_tv);
		visited_poi = (TextView) findViewById(R.id.textView7);
		gradi = (TextView) findViewById(R.id.textView12);
		weatherImg = (ImageView) findViewById(R.id.imageView1);
		tripModeImg = (ImageView) findViewById(R.id.imageView3);
		tripModeImg2 = (ImageView) findViewById(R.id.imageView4);
		scrollSummary = (ScrollView) findViewById(R.id.stats);
		scrollPoi = (ScrollView) findViewById(R.id.scrollPoi);
		view_poi = (LinearLayout) findViewById(R.id.lista_dei_poi);
		profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

		curSlidingImage = scrollSummary;

		animationSlideInLeft = AnimationUtils.loadAnimation(this,
				R.anim.push_left_in);
		animationSlideOutRight = AnimationUtils.loadAnimation(this,
				R.anim.push_right_out);
		// Only the slide-in animation has a listener; it hides the POI panel once the stats panel
		// has returned.
		animationSlideInLeft
				.setAnimationListener(animationSlideInLeftListener);

		try {
			DateFormat formatter = new SimpleDateFormat("EEEE d MMMM yyyy",
					Locale.getDefault());
			Calendar calendar = Calendar.getInstance();
			// The trip ID is read as epoch milliseconds, so the title shows the weekday and full
			// date of the start; a non-numeric ID throws and leaves the title unset.
			calendar.setTimeInMillis(Long.parseLong(tripID));
			title_tv.setText(StringFunctions.titleize(formatter
					.format(calendar.getTime())));
			title_tv.setTypeface(Typeface.createFromAsset(getAssets(),
					"font/Roboto.ttf"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// If decoding the stored profile path or scaling the result throws, the catch block
			// below falls back to the default profile drawable.
			Bitmap tmp = BitmapFactory.decodeFile(new MySharedPreferences(
					getApplicationContext()).getProfileImage());
			profileImage.setImageBitmap(Bitmap.createScaledBitmap(tmp, 300, 300, true));
		} catch (Exception e) {
			profileImage.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_profile_default));
			e.printStackTrace();
		}
		myMapController = myOpenMapView.getController();
		myMapController.setZoom(16);

		myDatabase = new GPSDatabase(getApplicationContext(), tripID);
		myDatabase.open();

		DecimalFormat f = new DecimalFormat("#0.00");
		Log.w("TRIP_ID", tripID);
		// Parsed outside any try block, so the stored distance must be a numeric string or
		// onCreate fails; it is shown with two decimals, e.g. 12.3456 becomes "12.35 km".
		double distanceDouble = Double.parseDouble(myDatabase
				.getTripDistance(tripID));
		String dist = f.format(distanceDouble);

		double speedDouble;
		try {
			long start = Long.parseLong(tripID);
			// The end time is stored separately from the start held in tripID; if it is missing or
			// not numeric, the duration and speed both fall back to " - ".
			long end = Long.parseLong(myDatabase.getTimeEnd(tripID));
			speedDouble = calculateSpeed(distanceDouble, start, end);
			timeTravelled.setText(StringFunctions.formatTime(end - start));
			speed.setText(f.format(speedDouble) + " km/h");
		} catch (Exception e) {
			timeTravelled.setText(" - ");
			speed.setText(" - ");
			e.printStackTrace();
		}
		ObjectDB weather = myDatabase.getWeather();
		DecimalFormat f1 = new DecimalFormat("#0.0");
		distanceTravelled.setText(dist + " km");
		weatherImg.setImageDrawable(getResources().getDrawable(
				setImage(weather.getOther())));

		// SETTA IMMAGINE MEZZO
		if (myDatabase.getTripType(tripID) == 0) {
			tripModeImg.setVisibility(View.VISIBLE);
			tripModeImg2.setVisibility(View.GONE);
		} else {
			mode = 1;
			tripModeImg.setVisibility(View.GONE);
			tripModeImg2.setVisibility(View.VISIBLE);
		}
		try {
			// The stored temperature is taken as Kelvin and shown in Celsius with one decimal,
			// e.g. 293.15 gives "20.0°"; an unparsable value shows " - °".
			gradi.setText(""
					+ f1.format(Double.parseDouble(weather.getTemp()) - 273.15)
					+ "\u00B0");
		} catch (Exception e) {
			e.printStackTrace();
			gradi.setText(" - \u00B0");
		}
		List<ObjectDB> tripPoints = myDatabase.getTrip(tripID);
		Log.w("addTrips", tripPoints.size() + " .. .. ");
		geo = new ArrayList<GeoPoint>();
		for (ObjectDB row : tripPoints) {
			// Null rows are skipped, so geo can hold fewer points than tripPoints.size().
			if (row != null) {
				GeoPoint item = new GeoPoint(Double.parseDouble(row
						.getLatPOI()), Double.parseDouble(row.getLngPOI()));
				geo.add(item);
			}
		}
		// setta la mappa al punto d'inizio del percorso; a trip stopped before its first fix has
		// no point, so its map stays without path and pins
		if (!geo.isEmpty()) {
			myMapController.setCenter(geo.get(0));
			addRouteToMap(myOpenMapView, geo);
			addMarker(geo.get(0), R.drawable.ic_pin_start);
			addMarker(geo.get(geo.size() - 1), R.drawable.ic_pin_stop);
		}

		try {
			// Fills the five star images with the stored rating; any exception is printed and the
			// stars keep their layout images.
			showVote(myDatabase.getRating(tripID));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Same result handling as onBackPressed: RESULT_OK is set only after a vote or a mode
			// change, and otherwise the activity finishes with the default result.
			if (UPDATE_VOTE) {
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
			}
			finish();
			consume = false;
			break;
		default:
			consume = super.onOptionsItemSelected(item);
		}
		return consume;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The visited-POI count comes back as a string; the two toggle items are added only when
		// it is not "0", and the count is always written to the stats panel.
		String poiVisited = myDatabase.getTotPoiVisited(tripID);
		if (!poiVisited.equals("0")) {
			menu.add(R.string.mostra_lista)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(
										MenuItem menuItem) {
									scrollSummary
											.startAnimation(animationSlideOutRight);
									scrollSummary.setVisibility(View.GONE);
									scrollPoi.setVisibility(View.VISIBLE);
									// Item 0 is "show list" and item 1 is "show summary"; only one
									// of them is visible at a time.
									menu.getItem(0).setVisible(false);
									menu.getItem(1).setVisible(true);
									// ADDED becomes true only when at least one POI view has been
									// appended, so an empty visited list leaves it false and the
									// lookup runs again on the next tap.
									if (!ADDED) {
										POIDatabase db = new POIDatabase(
												getApplicationContext(),
												Environment
														.getExternalStorageDirectory()
														+ CostantStrings.PATH_DB
														+ "db");
										List<ObjectDB> poi_recenti_db = myDatabase
												.getPoiVisited(tripID);
										for (ObjectDB objectDB : poi_recenti_db) {
											// Each visited entry's name is expected to be
											// "ID!TYPE"; a name without "!" makes index 1 throw.
											String ID = objectDB.getName()
													.split("!")[0];
											String TYPE = objectDB.getName()
													.split("!")[1];
											ObjectDB item = db.getPOI(ID,
													TYPE);
											ViewBike tmpItem = new ViewBike(
													act, item.getName(),
													item.getLngPOI(),
													item.getLatPOI(),
													item.getID() + "",
													item.getOther(),
													item.getType(), Environment
															.getExternalStorageDirectory()
															+ CostantStrings.PATH_DB
															+ "db",
													"", "",
													R.drawable.monumento, false,
													false);
											view_poi.addView(tmpItem);
											ADDED = true;
										}
										return false;
									} else
										return false;

								}

							}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(R.string.mostra_sommario)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(
										MenuItem item) {

									// animazione
									scrollSummary
											.startAnimation(animationSlideInLeft);
									// Only the summary is made visible here; the POI panel is
									// hidden by animationSlideInLeftListener once the slide-in
									// ends.
									scrollSummary.setVisibility(View.VISIBLE);
									menu.getItem(1).setVisible(false);
									menu.getItem(0).setVisible(true);

									return false;
								}

							}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			// Starts with the stats panel on screen, so only "show list" is offered at first.
			menu.getItem(1).setVisible(false);
		}
		visited_poi.setText(poiVisited);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Onclick handler that flips between the two mode images around the image centre, toggles
	 * mode, stores it and flags the change for the result.
	 */
	public void ChangeMode(View v) {
		FlipAnimator flip = null;
		if (mode == 1) {
			flip = new FlipAnimator(tripModeImg2, tripModeImg,
					tripModeImg2.getWidth() / 2, tripModeImg2.getHeight() / 2);
			mode = 0;
		} else {
			flip = new FlipAnimator(tripModeImg, tripModeImg2,
					tripModeImg.getWidth() / 2, tripModeImg.getHeight() / 2);
			mode = 1;
		}
		UPDATE_VOTE = true;
		myDatabase.updateTripType(mode);
		v.startAnimation(flip);
	}

	// Metodo di callback del button per ingrandire la mappa gestita all'interno
	// della scrollBarView
	@SuppressLint("ClickableViewAccessibility")
	public void expandMap(View v) {
		ViewGroup.LayoutParams params = myOpenMapView.getLayoutParams();

		// The tag records the expanded state: any tag other than "close", including the initial
		// null, counts as collapsed and triggers expansion.
		if (v.getTag() != "close") {
			v.setTag("close");
			((ImageView) v).setImageDrawable(getResources().getDrawable(
					R.drawable.ic_resize_down));
			HEIGHT_MAP = params.height;
			params.height = 620;
			// Scrolls so the map's parent sits 20 px below the top of the stats panel, keeping the
			// enlarged map in view.
			scrollSummary.smoothScrollTo(0, ((View) myOpenMapView.getParent())
					.getTop() - 20);
			myOpenMapView.setMultiTouchControls(true);
			// Controlla se siamo sullo ScrollView o sulla mappa perche
			// l'utente potrebbe volere scrollare
			myOpenMapView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					final int action = ev.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						// On finger down the ScrollView is told not to intercept, so drags pan the
						// map instead of scrolling; on finger up interception is allowed again.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
					// Returning true consumes every event, so the ScrollView does not react to
					// touches on the expanded map.
					return true;
				}
			});
		} else {
			v.setTag("open");
			((ImageView) v).setImageDrawable(getResources().getDrawable(
					R.drawable.ic_resize_up));
			myOpenMapView.setMultiTouchControls(false);
			// In the collapsed state the listener consumes nothing, so touches on the map go on to
			// normal handling.
			myOpenMapView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					return false;
				}
			});
			params.height = HEIGHT_MAP;
		}
		myOpenMapView.setLayoutParams(params);

	}

	@Override
	public void onBackPressed() {
		if (UPDATE_VOTE) {
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
		}
		finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		// The database is closed first; the map snapshot that follows does not use it.
		myDatabase.close();
		myOpenMapView.buildDrawingCache();
		// Snapshot of the map as currently drawn, which saveImage writes only if no file for this
		// trip exists yet.
		saveImage(myOpenMapView.getDrawingCache());
		super.onDestroy();
	}

	private void addRouteToMap(MapView map, ArrayList<GeoPoint> list) {
		PathOverlay myPath = new PathOverlay(Color.RED, getApplicationContext());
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
		for (int i = 0; i < list.size(); i++) {
			myPath.addPoint(list.get(i));

		}
		// Inserted at index 0 so the route is drawn beneath the pin overlays that are appended
		// after it.
		map.getOverlays().add(0, myPath);

	}

	/**
	 * Converts the millisecond duration to hours with six significant digits, then divides the
	 * distance by it, e.g. 12 km over 1,800,000 ms gives 0.5 h and 24 km/h; equal start and end
	 * give 0 hours and an Infinity result from the double division.
	 */
	private double calculateSpeed(double distance, long start, long end) {
		BigDecimal durationMs = new BigDecimal(end - start);
		BigDecimal msPerHour = new BigDecimal(3600000);
		BigDecimal hours = durationMs.divide(msPerHour, new MathContext(6));
		return distance / hours.doubleValue();
	}

	/**
	 * Maps a weather icon code to a drawable resource ID; null and any unlisted code fall back to
	 * the sunny image.
	 */
	private int setImage(String icon) {
		int image = 0;
		if (icon == null)
			image = R.drawable.ic_weather_sunny;
		else if (icon.equals("01d"))
			// clear sky
			image = R.drawable.ic_weather_sunny;
		else if (icon.equals("02d"))
			// few clouds
			image = R.drawable.ic_weather_mostly_cloudy;
		else if (icon.equals("03d"))
			// scattered clouds
			image = R.drawable.ic_weather_cloudy;
		else if (icon.equals("04d"))
			// broken clouds
			image = R.drawable.ic_weather_cloudy2;
		else if (icon.equals("09d"))
			// shower rain
			image = R.drawable.ic_weather_drizzle;
		else if (icon.equals("10d"))
			// rain
			image = R.drawable.ic_weather_slight_drizzle;
		else if (icon.equals("11d"))
			// thunderstorm
			image = R.drawable.ic_weather_thunderstorms;
		else if (icon.equals("13d"))
			// snow
			image = R.drawable.ic_weather_snow;
		else if (icon.equals("50d"))
			// mist
			image = R.drawable.ic_weather_haze;
		else
			image = R.drawable.ic_weather_sunny;
		return image;
	}

	private void addMarker(GeoPoint geo, int id) {
		Drawable marker = getResources().getDrawable(id);
		// Start and stop pins share the same title and subtitle strings; only the drawable
		// differs.
		final OverlayItem markerItem = new OverlayItem(
				getString(R.string.mio_pos_title),
				getString(R.string.mio_pos_subtitle), geo);
		markerItem.setMarker(marker);

		ArrayList<OverlayItem> markerItems = new ArrayList<OverlayItem>();
		markerItems.add(markerItem);
		// Each marker gets its own overlay with no gesture listener, so tapping a pin triggers
		// nothing in this class.
		ItemizedIconOverlay<OverlayItem> markerOverlay = new ItemizedIconOverlay<OverlayItem>(
				getApplicationContext(), markerItems, null);
		myOpenMapView.getOverlays().add(markerOverlay);
		myOpenMapView.invalidate();
	}

	/**
	 * Onclick handler for the five star views that maps the tapped view ID to a rating of 1 to 5;
	 * any other ID leaves 0, which clears every star.
	 */
	public void vote(View v) {
		Log.w("VOTE", "click : " + v.getId());
		int vote = 0;
		switch (v.getId()) {
		case R.id.rating1:
			vote = 1;
			break;
		case R.id.rating2:
			vote = 2;
			break;
		case R.id.rating3:
			vote = 3;
			break;
		case R.id.rating4:
			vote = 4;
			break;
		case R.id.rating5:
			vote = 5;
			break;
		}
		Log.w("VOTE", "click to: " + vote);
		myDatabase.updateRating(vote);
		UPDATE_VOTE = true;
		showVote(vote);
	}

	/**
	 * Sets all five stars to off, then turns on the first vote stars, e.g. a vote of 3 lights
	 * stars 1 to 3.
	 */
	private void showVote(int vote) {
		int img_off = R.drawable.ic_fav_off;
		int img_on = R.drawable.ic_fav_on;

		ratings.add((ImageView) findViewById(R.id.rating1));
		ratings.add((ImageView) findViewById(R.id.rating2));
		ratings.add((ImageView) findViewById(R.id.rating3));
		ratings.add((ImageView) findViewById(R.id.rating4));
		ratings.add((ImageView) findViewById(R.id.rating5));
		for (int i = 0; i < ratings.size(); i++) {
			ratings.get(i).setImageDrawable(
					getResources().getDrawable(img_off));
		}
		for (int i = 0; i < vote; i++) {
			ratings.get(i).setImageDrawable(getResources().getDrawable(img_on));
		}
	}

	Animation.AnimationListener animationSlideInLeftListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {

			// Hides the POI panel only after the summary has finished sliding back, so the two
			// panels do not overlap during the animation.
			if (curSlidingImage == scrollSummary)
				scrollPoi.setVisibility(View.GONE);

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	};

	/***
	 * Salvataggio Screenshot della mappa
	 */
	private void saveImage(Bitmap mapSnapshot) {
		// Store to SD Card
		String fileName = Environment.getExternalStorageDirectory()
		+ CostantStrings.PATH_EXTRA + "/" + tripID + ".png";
		// An existing snapshot for this trip is left unchanged; a new one is written only when no
		// file with this trip ID exists yet.
		File img = new File(fileName);
		if (!img.exists()){
		OutputStream stream;
		try {
			stream = new FileOutputStream(fileName);
			// The PNG format ignores the quality value of 80, and the stream is closed only when
			// compress returns without an IOException.
			mapSnapshot.compress(Bitmap.CompressFormat.PNG, 80, stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
	}

}
