/*
 * Shows an osmdroid map centred on a position passed in the launching intent, with a marker for
 * the user and up to 50 point markers built from parallel string lists in the same intent.
 * onCreate reads the extras and finds the map view before calling addMe, which needs both. The
 * user's overlay is added first and the point overlay after it. Tapping a point opens a bubble
 * with its name, and any touch on the map closes it again. An inner overlay class can also draw
 * the profile picture as a round marker with a coloured ring.
 */
package globe.trotter.bike.milano.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import globe.trotter.bike.milano.R;
import globe.trotter.graphics.SetActionBarThemed;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.MySharedPreferences;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The field mMyLocationOverlay first holds the user's overlay and is then replaced by the point
 * overlay in onCreate; both overlays stay in the map's overlay list.
 */
public class MapsBike extends SherlockFragmentActivity {
	private MapController myMapController;
	private MapView myOpenMapView;
	private ItemizedOverlay<OverlayItem> mMyLocationOverlay;
	private ResourceProxy mResourceProxy;
	private LinearLayout bubble;
	private TextView titoloPoi;
	/**
	 * Parallel lists from the intent extras: index i of nomi and of pos describe the same point,
	 * so pos needs at least as many entries as markers are drawn.
	 */
	private ArrayList<String> nomi;
	private ArrayList<String> pos;
	private ArrayList<String> n_of_bike;
	private TextView tipoPoi;
	/**
	 * Map centre and user marker position in degrees, read with Bundle.getDouble, so a missing key
	 * gives 0.0.
	 */
	private double lat;
	private double lng;
	private Context ctx=this;
	private MySharedPreferences prefs;
	private RelativeLayout touchView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mResourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
    	prefs=new MySharedPreferences(this);
    	setTheme(prefs.getTheme());
		SetActionBarThemed.setActionBar(getSupportActionBar(), ctx, prefs);
		getSupportActionBar().setIcon(R.drawable.ic_home_free);
		setContentView(R.layout.activity_maps_bike);
		titoloPoi = (TextView) findViewById(R.id.Titolo);
		tipoPoi = (TextView) findViewById(R.id.Tipo);
		bubble = (LinearLayout) findViewById(R.id.bubble);
		touchView=(RelativeLayout) findViewById(R.id.touchView);
		bubble.setVisibility(View.GONE);
		touchView.setBackgroundResource(prefs.getThemeDrawable());
		final Bundle extras = this.getIntent().getExtras();
		nomi = extras.getStringArrayList("nome");
		pos = extras.getStringArrayList("pos");
		n_of_bike = extras.getStringArrayList("type");
		lat = extras.getDouble("lat");
		lng = extras.getDouble("lng");
		myOpenMapView = (MapView) findViewById(R.id.openmapview);
		myOpenMapView.setMultiTouchControls(true);
		myMapController = myOpenMapView.getController();
		myMapController.setZoom(16);
		// Returning false leaves the event to the map, so it still pans and zooms; the listener
		// only hides an open bubble.
		myOpenMapView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if (bubble.getVisibility() == View.VISIBLE) {
					bubble.setVisibility(View.GONE);
				}
				return false;
			}
		});
		GeoPoint locGeoPoint = new GeoPoint(lat, lng);
		myMapController.setCenter(locGeoPoint);
		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		// Runs after lat, lng and the map view are set because it uses them; its overlay goes in
		// before the point overlay, so points are drawn over the user marker.
		addMe();
		Drawable poiMarker = this.getResources().getDrawable(
				R.drawable.ic_marker_poi);
		// Only the first 50 names become markers: with 120 names, max is 50 and the other 70 are
		// ignored.
		int max = nomi.size();
		if (max > 50) {
			max = 50;
		}
		// Example: the entry "9.19!45.46" gives latitude 45460000 and longitude 9190000; the int
		// cast truncates any fraction beyond six decimals.
		for (int i = 0; i < max; i++) {
			// "pos" entries are "lng!lat"; coordinates in microdegrees
			final GeoPoint geo = new GeoPoint(
					(int) (Double.parseDouble(pos.get(i).split("!")[1]) * 1E6),
					(int) (Double.parseDouble(pos.get(i).split("!")[0]) * 1E6));
			// The name becomes the title and the description is empty, so the bubble's second line
			// shows no text; the uid is the marker drawable's string form.
			OverlayItem poiItem = new OverlayItem("" + poiMarker, nomi.get(i),
					"", geo);
			poiItem.setMarker(poiMarker);
			items.add(poiItem);
		}
		// From here the field refers to the point overlay, not the user's.
		mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(int index, OverlayItem item) {
						bubble.setVisibility(View.VISIBLE);
						titoloPoi.setText(item.mTitle);
						tipoPoi.setText(item.mDescription);
						return true; // We 'handled' this event.
					}

					@Override
					public boolean onItemLongPress(int index, OverlayItem item) {
						Toast.makeText(MapsBike.this, item.mTitle,
								Toast.LENGTH_LONG).show();
						return false;
					}
				}, mResourceProxy);
		myOpenMapView.getOverlays().add(mMyLocationOverlay);
		myOpenMapView.invalidate();
	}

	/**
	 * Builds a one-item overlay at lat, lng whose marker is the stored profile image scaled to
	 * 40x40 px, with its centre placed on the point.
	 */
	private void addMe() {
		Drawable newMarker;
		try {
			// decodeFile returns null for a missing or unreadable file, so createScaledBitmap
			// throws and the catch falls back to the bundled icon.
			Bitmap profileBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + CostantStrings.PATH_DB + "/profileImage.png");
			final BitmapDrawable profileMarker =new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(profileBitmap, 40, 40, true));
			profileMarker.setAntiAlias(true);
			profileMarker.setDither(true);
			newMarker=profileMarker;
		} catch (Exception e) {
			newMarker=getResources().getDrawable(R.drawable.ic_profileimage);
		}
		OverlayItem io=new OverlayItem(getString(R.string.mio_pos_title),getString(R.string.mio_pos_subtitle), new GeoPoint(lat, lng));
		io.setMarker(newMarker);
		io.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		ArrayList<OverlayItem> myPosOverlayItem= new ArrayList<OverlayItem>();
		myPosOverlayItem.add(io);
		mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(ctx,myPosOverlayItem,null);
		myOpenMapView.getOverlays().add(mMyLocationOverlay);
		myOpenMapView.invalidate();

	}
	/**
	 * The home button finishes the activity and reports false; every other item goes to the
	 * superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ritorno=true;
		switch (item.getItemId()) {
		case android.R.id.home:
            finish();
            ritorno=false;
            break;
		default:
			ritorno=super.onOptionsItemSelected(item);
			break;
		}
		return ritorno;

	}
	/**
	 * Inner overlay that draws the profile picture as a round 40 px marker over a ring in the
	 * action bar colour at a fixed point; it uses the activity's resources and prefs field.
	 */
	public class DrawableMapOverlay extends Overlay {

	    private Bitmap markerImage;
	    private final GeoPoint geoPoint;

	    public DrawableMapOverlay(Context context, GeoPoint geoPoint,int drawable) {
	        super(context);
	        this.geoPoint = geoPoint;        
	    }
	    /**
	     * Each draw reads the image path from preferences again and decodes the file again.
	     */
	    protected void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {
    	    int SIZE_OF_POINT=40;
    	    // With halfSize = 20, the ring is centred at (x-10, y-10) with radius 24. The 40 px picture
    	    // is drawn from (x-30, y-30), so it shares that centre and leaves a 4 px ring showing.
    	    int halfSize=SIZE_OF_POINT/2;

	        Point screenPoint = new Point();
	        mapView.getProjection().toPixels(geoPoint, screenPoint);
	        final Drawable defaultIcon=getResources().getDrawable(R.drawable.ic_profile_default);
	        
	        try {
	        	MySharedPreferences prefs =new MySharedPreferences(getApplicationContext());
	    		String picturePath = prefs.getProfileImage();
	    		// When decoding fails, markerImage keeps whatever an earlier draw left in it; the
	    		// default icon is used only while it is still null.
	    		markerImage=Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picturePath), SIZE_OF_POINT, SIZE_OF_POINT, true);
	        } catch (Exception e) {
			}
	        // The cast requires the default profile resource to be a bitmap drawable.
	        if (markerImage==null){markerImage=((BitmapDrawable)defaultIcon).getBitmap();}
	        final Paint paint= new Paint();
	        paint.setColor(getResources().getColor(R.color.trasparent_light_gray));
	  	    paint.setAntiAlias(true);
	  	    final Paint paintBorder= new Paint();
	  	    paintBorder.setAntiAlias(true);
	  	    // This prefs is the activity's field, since the local one declared in the try block is
	  	    // out of scope here.
	  	    paintBorder.setColor(getResources().getColor(prefs.getColorBar()));
	  	    // The radius is 40*3/5 = 24 px.
	  	    canvas.drawCircle(screenPoint.x-halfSize/2, screenPoint.y-halfSize/2, SIZE_OF_POINT*3/5, paintBorder);
	        canvas.drawBitmap(getRoundedShape(Bitmap.createScaledBitmap(markerImage, SIZE_OF_POINT, SIZE_OF_POINT, true)), screenPoint.x-3*halfSize/2, screenPoint.y-3*halfSize/2, null);
	    }
	    /**
	     * The new bitmap starts transparent and is clipped to a circle of radius 20 centred at
	     * (20,20); the whole source is scaled into it, so the corners stay transparent. ARGB_4444
	     * keeps that alpha at 4 bits per channel.
	     */
	    private Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
	    	final int targetWidth = 40;
	    	final int targetHeight = 40;
	        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, 
	        		targetHeight,Bitmap.Config.ARGB_4444);
	        Canvas canvas = new Canvas(targetBitmap);
	        Path path = new Path();
	        path.addCircle(((float) targetWidth) / 2, ((float) targetHeight) / 2,
	                (Math.min(((float) targetWidth), ((float) targetHeight)) / 2), Path.Direction.CW);

	        canvas.clipPath(path);
	        canvas.drawBitmap(scaleBitmapImage, new Rect(0, 0, scaleBitmapImage.getWidth(),scaleBitmapImage.getHeight()), new Rect(0, 0, targetWidth,targetHeight), null);
	        return targetBitmap;
	    }

	}
}
