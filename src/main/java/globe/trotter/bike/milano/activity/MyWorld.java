package globe.trotter.bike.milano.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import globe.trotter.bike.milano.R;
import globe.trotter.database.GPSDatabase;
import globe.trotter.database.ObjectDB;
import globe.trotter.database.POIDatabase;
import globe.trotter.database.ProfileDatabase;
import globe.trotter.fragments.FragmentMyFavouritePlace;
import globe.trotter.fragments.FragmentMyTrips;
import globe.trotter.fragments.FragmentMyWorstPlace;
import globe.trotter.fragments.FragmentProfile;
import globe.trotter.graphics.SetActionBarThemed;
import globe.trotter.graphics.ViewBike;
import globe.trotter.graphics.ViewTrip;
import globe.trotter.interfaces.ActivityCommunicator;
import globe.trotter.utils.MySharedPreferences;
import globe.trotter.utils.TabsAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//Qui ho bisogno di una lista che viene popolata con i POI preferiti
public class MyWorld extends SherlockFragmentActivity implements
		ActivityCommunicator {
	/**
	 * Each instance has its own lists, so a task still loading for a destroyed instance (a
	 * rotation) leaves the new one's alone. They are filled off the main thread, handed to the
	 * fragments, and emptied in onDestroy.
	 */
	private List<LinearLayout> myListViewFavourite = new ArrayList<LinearLayout>();
	private List<LinearLayout> myListViewWorst = new ArrayList<LinearLayout>();
	private List<LinearLayout> myListTrip = new ArrayList<LinearLayout>();
	private POIDatabase POI;
	public static int number_of_poi;
	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	private ActionBar actionBar;
	private Context ctx = this;
	private String actualDB;
	private ObjectDB obj;
	private ProfileDatabase db;
	public FragmentMyFavouritePlace fragmentMyFavouritePlace;
	public FragmentMyWorstPlace fragmentMyWorstPlace;
	public FragmentMyTrips fragmentMyTrips;
	public FragmentProfile fragmentProfile;
	private MySharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the views are created with it.
		prefs = new MySharedPreferences(this);
		setTheme(prefs.getTheme());
		super.onCreate(savedInstanceState);
		// Inizializzo layout ViewPager e adapters
		mViewPager = new ViewPager(this);
		// The pager needs a view id to host its fragment pages.
		mViewPager.setId(R.id.pager);
		setContentView(mViewPager);

		mTabsAdapter = new TabsAdapter(this, mViewPager);
		// With four tabs, a limit of 3 keeps every page alive. The handler below relies on the
		// fragment fields staying in place.
		mViewPager.setOffscreenPageLimit(3);

		actionBar = SetActionBarThemed.setActionBar(getSupportActionBar(), ctx,
				prefs);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setIcon(R.drawable.ic_home_myworld);
		// Tab order is profile, trips, favourites, worst places.
		mTabsAdapter.addTab(actionBar.newTab().setText(R.string.profile),
				FragmentProfile.class, null);
		mTabsAdapter.addTab(actionBar.newTab().setText(R.string.viaggi),
				FragmentMyTrips.class, null);
		mTabsAdapter.addTab(actionBar.newTab().setText(R.string.fav),
				FragmentMyFavouritePlace.class, null);
		mTabsAdapter.addTab(actionBar.newTab().setText(R.string.odiati),
				FragmentMyWorstPlace.class, null);
		setSupportProgressBarIndeterminateVisibility(true);
		db = new ProfileDatabase(this);
		
		new CompilaListaPOI().execute();// Load POI in memory
		

	}

	/**
	 * Builds the trip, favourite and worst lists in the background. Each builder posts a message
	 * to the handler, which hands its list to the fragment on the main thread.
	 */
	public class CompilaListaPOI extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			addTrips();
			addFavouriteView();
			addWorstView();
			return null;
		}

		@Override
		protected void onPostExecute(String unused) {
			// Fermo la progressBar
			setSupportProgressBarIndeterminateVisibility(false);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ritorno = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			mTabsAdapter.notifyDataSetChanged();
			finish();
			ritorno = false;
			break;
		default:
			ritorno = super.onOptionsItemSelected(item);
			break;
		}
		return ritorno;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The lists are cleared so that their rows are let go with this instance.
		myListViewFavourite.clear();
		myListViewWorst.clear();
		myListTrip.clear();
		mTabsAdapter.notifyDataSetChanged();
		Log.w("MyWorld", "stopped");
	}

	/**
	 * Favourites whose POI is no longer found in their database are skipped. Type names containing
	 * "Arco reale" or "Facilities" get the bike-lane icon. Numeric types such as "12", "-3" or
	 * "4.5" get the bike icon. Everything else gets the monument icon.
	 */
	private void addFavouriteView() {
		final List<ObjectDB> fav = db.getAllFavourite();
		for (int i = 0; i < fav.size(); i++) {
			final ObjectDB cn = fav.get(i);
			POI = new POIDatabase(ctx, cn.getPoiDB());
			obj = POI.getPOI(cn.getPoiID(), cn.getPoiType());
			if (obj != null) {
				int img = R.drawable.monumento;
				if (obj.getType().contains("Arco reale")
						|| obj.getType().contains("Facilities")) {
					img = R.drawable.ic_bike_lane;
				} else {
					// se non e' nessuno dei precedenti controllo se e' una
					// rimessa di biciclette
					if (obj.getType().matches(
							"(^[-\\+]?[0-9]+)(\\.?)[0-9]*$")) {
						img = R.drawable.ic_bike;
					}
				}
				ViewBike item = new ViewBike(this, obj.getName(),
						obj.getLngPOI(), obj.getLatPOI(), "" + obj.getID(),
						obj.getOther(), obj.getType(), cn.getPoiDB(), "", "", img,
						false, false);
				myListViewFavourite.add(item);

			}
		}
		// Message 101 delivers the favourites list.
		handler.sendEmptyMessage(101);
	}

	/**
	 * Same icon rules as addFavouriteView, applied to the worst places. Message 102 delivers them.
	 */
	private void addWorstView() {
		final List<ObjectDB> worst = db.getAllWorst();
		for (ObjectDB cn : worst) {
			POI = new POIDatabase(ctx, cn.getPoiDB());
			obj = POI.getPOI(cn.getPoiID(), cn.getPoiType());
			if (obj != null) {
				int img = R.drawable.monumento;
				if (obj.getType().contains("Arco reale")
						|| obj.getType().contains("Facilities")) {
					img = R.drawable.ic_bike_lane;
				} else {
					// se non e' nessuno dei precedenti controllo se e' una
					// rimessa di biciclette
					if (obj.getType().matches(
							"(^[-\\+]?[0-9]+)(\\.?)[0-9]*$")) {
						img = R.drawable.ic_bike;
					}
				}
				ViewBike item = new ViewBike(this, obj.getName(),
						obj.getLngPOI(), obj.getLatPOI(), "" + obj.getID(),
						obj.getOther(), obj.getType(), cn.getPoiDB(), "", "", img,
						false, false);
				myListViewWorst.add(item);

			}
		}
		handler.sendEmptyMessage(102);
	}

	/**
	 * Null trip rows are skipped. Message 103 delivers the trip list. The list is rebuilt from
	 * empty under the activity's lock, so a reload on the main thread and the background load
	 * never fill it at once.
	 */
	private synchronized void addTrips() {
		myListTrip.clear();
		GPSDatabase myDatabase = new GPSDatabase(ctx, new Date().toString());
		myDatabase.open();
		final List<ObjectDB> trips = myDatabase.getAllTrip();
		myDatabase.close();
		Log.w("addTrips", "" + trips.size()+" .. .. ");
		for (ObjectDB cn : trips) {
			if (cn != null) {
				ViewTrip item = new ViewTrip(this, cn.getName(), cn.getOther(),
						cn.getID(), cn.getGENERIC_INT());
				myListTrip.add(item);
			}
		}
		handler.sendEmptyMessage(103);
	}

	@Override
	public void passDataToActivity(List<LinearLayout> myListView) {
	}

	/**
	 * Created during field initialisation on the main thread, so messages are handled there. A list
	 * that is ready before the pager has attached its pages is handed on again shortly after.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (fragmentMyFavouritePlace == null || fragmentMyWorstPlace == null || fragmentMyTrips == null) {
				handler.sendEmptyMessageDelayed(msg.what, 100);
				return true;
			}
			switch (msg.what) {
			case 101:
				fragmentMyFavouritePlace.passDataToFragment(myListViewFavourite);
				break;
			case 102:
				fragmentMyWorstPlace.passDataToFragment(myListViewWorst);
				break;
			case 103:
				synchronized (MyWorld.this) {
					fragmentMyTrips.passDataToFragment(myListTrip);
				}
				break;
			default:
				break;
			}

			return true;
		}
	});

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// You can be sure that the requestCode returned is the one you passed
		// when creating the intent.
		if (requestCode == 3333) {
			if (resultCode == RESULT_OK) {
				// addTrips empties the list first, so the reload does not append duplicates. This
				// reload runs on the main thread, after any background load still adding trips.
				addTrips();
			}
		} else {
			// Any other request code with RESULT_OK is treated as an image pick. The file path is
			// read from the returned URI, stored as the profile image, and passed to the profile
			// fragment.
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// Content without a row or a readable path (or no cursor at all) leaves the
				// picture as it is; the cursor is closed either way.
				String filePath = null;
				try {
					if (cursor != null && cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						filePath = cursor.getString(columnIndex);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}
				if (filePath != null) {
					prefs.setProfileImage(filePath);
					fragmentProfile.passDataToFragment(filePath);
				}
			}
		}
	}

}
