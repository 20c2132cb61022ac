/*
 * Lists points of interest near the device's position in up to ten tabs of ten rows each. onCreate
 * applies the theme, builds the tabbed ViewPager and asks for location updates. The first fix in
 * onLocationChanged stops the updates and starts CompilaLista, which queries the POI databases off
 * the UI thread for the kind given by the typeOfPlace extra, within the current radius. A handler
 * message then brings control to the UI thread, where findPOI turns the results into rows, adds
 * tabs and gives each fragment its slice. onPostExecute copies names, types and positions for the
 * map screen, and the menu items restart the activity with a new radius.
 */
package globe.trotter.bike.milano.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.view.Window;

import globe.trotter.bike.milano.R;
import globe.trotter.database.ObjectDB;
import globe.trotter.database.POIDatabase;
import globe.trotter.fragments.FragmentEight;
import globe.trotter.fragments.FragmentFive;
import globe.trotter.fragments.FragmentFour;
import globe.trotter.fragments.FragmentNine;
import globe.trotter.fragments.FragmentOne;
import globe.trotter.fragments.FragmentSeven;
import globe.trotter.fragments.FragmentSix;
import globe.trotter.fragments.FragmentTen;
import globe.trotter.fragments.FragmentThree;
import globe.trotter.fragments.FragmentTwo;
import globe.trotter.graphics.SetActionBarThemed;
import globe.trotter.graphics.ViewBike;
import globe.trotter.interfaces.ActivityCommunicator;
import globe.trotter.open.map.MyMapPoint;
import globe.trotter.utils.FunctionForFile;
import globe.trotter.utils.LocationMan;
import globe.trotter.utils.MySharedPreferences;
import globe.trotter.utils.TabsAdapter;

import java.util.ArrayList;
import java.util.List;

public class NearGenericPlaces extends SherlockFragmentActivity implements LocationListener, ActivityCommunicator {

	/**
	 * Static handle to the running instance, set in onCreate and returned by getActivity; the menu
	 * handlers finish and relaunch through it.
	 */
	public static Activity act;
	private POIDatabase db;
	/**
	 * Results of the last query: the list from the first database that returned any rows, or else
	 * from the last one tried.
	 */
	public List<ObjectDB> obj;
	private LocationManager locationManager;
	private LocationListener locationListener = this;
	private ActionBar actionBar;
	private TabsAdapter mTabsAdapter;
	/**
	 * Fragment classes for tabs two to ten, indexed by page number minus two; tab one uses
	 * FragmentOne and is added in onCreate.
	 */
	private Class<?>[] classList = { FragmentTwo.class, FragmentThree.class,
			FragmentFour.class, FragmentFive.class, FragmentSix.class, FragmentSeven.class,
			FragmentEight.class, FragmentNine.class, FragmentTen.class };
	private ViewPager mViewPager;
	private Context ctx = this;
	/**
	 * Set by onLocationChanged, then passed as strings to the database queries and to each row.
	 */
	private double lat, lng;
	/**
	 * Path of the database being queried; after the loop it names the one whose results are shown,
	 * and every row receives it.
	 */
	private String actualDB;
	private LocationMan loc;

	/**
	 * Search radius in the queries; 0.5 unless the intent carries start=true together with a
	 * distance extra.
	 */
	private double distance = 0.5;
	private boolean closeWhenTap = false;

	/**
	 * Four parallel lists filled in onPostExecute, one entry per result at the same index; three
	 * of them are sent to the map screen.
	 */
	private ArrayList<String> nomi = new ArrayList<String>();
	private ArrayList<String> other = new ArrayList<String>();
	private ArrayList<String> position = new ArrayList<String>();
	private ArrayList<String> type = new ArrayList<String>();

	public static MyMapPoint myPoint;
	
	private Menu menuBar;
	private int typeOfPlace;
	/**
	 * title and icon are resource ids chosen by the query type; tot is the result count and stays
	 * 0 when no database returns rows.
	 */
	public int title, tot;
	protected int icon;
	/**
	 * Icon given to every row; query type 2 replaces it with the bike lane icon.
	 */
	private int image = R.drawable.ic_bike;

	private MySharedPreferences prefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = new MySharedPreferences(this);
		setTheme(prefs.getTheme());
		
		// Window features have to be requested before setContentView, which follows a few lines
		// below.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		act = this;

		mViewPager = new ViewPager(this);
		// A view created in code has no id, and a pager that hosts fragments needs one.
		mViewPager.setId(R.id.pager);
		setContentView(mViewPager);

		setSupportProgressBarIndeterminateVisibility(true);
		
		actionBar = SetActionBarThemed.setActionBar(getSupportActionBar(),ctx,prefs);
		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setIcon(R.drawable.ic_home_free);
		
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		loc = new LocationMan(this, ctx,prefs.getColorBar());
		// Updates come every 60 s or 50 m; with no provider no fix arrives, so the query never
		// runs and no rows are built.
		String provider = loc.locationTypeRequest(locationManager); 
		if (provider != null)
			locationManager.requestLocationUpdates(provider, 60000, 50,
					locationListener);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			closeWhenTap = extras.getBoolean("closeWhenTap");
			typeOfPlace = extras.getInt("typeOfPlace");
			// Only a relaunch from this activity's own menu sets start, so a fresh launch begins
			// at 0.5 even if a distance extra is present.
			if (extras.getBoolean("start"))
				distance = extras.getDouble("distance");
			else
				distance = 0.5;
		}
		
		mTabsAdapter = new TabsAdapter(this, mViewPager);
		// A limit of 10 keeps all ten possible pages in memory instead of recreating them on
		// swipe.
		mViewPager.setOffscreenPageLimit(10);
		// Only the first tab is added here; findPOI adds the others once the number of rows is
		// known.
		mTabsAdapter.addTab(actionBar.newTab().setText("1 - 10"),
				FragmentOne.class, null);
	}
	
	/**
	 * Items are added in a fixed order (map, distance submenu, reload), and the closeWhenTap
	 * branch depends on that order when it hides items 1 and 2.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menuBar = menu;
		menu.add(R.string.mappa).setIcon(R.drawable.ic_action_map)
				.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// myPoint is set only after a location fix, so before then the tap does
						// nothing.
						if (myPoint != null) {
							Intent map = new Intent(NearGenericPlaces.this,
									MapsBike.class);
							map.putExtra("nome", nomi);
							map.putExtra("type", type);
							map.putExtra("pos", position);
							map.putExtra("lat", lat);
							map.putExtra("lng", lng);
							
							NearGenericPlaces.this.startActivity(map);
						}
						return false;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu subMenu1 = menu.addSubMenu(R.string.distanza);
		addSubItemMenu(subMenu1, "0.2", R.drawable.ic_nan,0.2);
		addSubItemMenu(subMenu1, "0.5", R.drawable.ic_nan,0.5);
		addSubItemMenu(subMenu1, "1", R.drawable.ic_nan,1);
		addSubItemMenu(subMenu1, "2", R.drawable.ic_nan,2);
		MenuItem subMenu1Item = subMenu1.getItem();
		subMenu1Item.setIcon(R.drawable.ic_action_metric);
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(R.string.reload).setIcon(R.drawable.ic_action_locate)
		.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Reusing this activity's own intent keeps typeOfPlace and closeWhenTap; start and
				// distance make the new instance keep the current radius.
				Intent i = act.getIntent();
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.putExtra("start", true);
				i.putExtra("distance", distance);
				act.finish();
				// The new instance asks for a fresh location and runs the query again; the cleared
				// flag and zero transition make it look like an in-place refresh.
				NearGenericPlaces.this.startActivityForResult(i, 0); 
				act.overridePendingTransition(0, 0);
				return false;
			} 
		}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		if (closeWhenTap){
			menuBar.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menuBar.getItem(1).setVisible(false);
			menuBar.getItem(2).setVisible(false);
		}
			
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Adds one radius choice, and the entry equal to the current distance gets the check icon,
	 * e.g. with distance 0.5 the "0.5" entry. A tap relaunches the activity the same way reload
	 * does, but with the chosen radius.
	 */
	private void addSubItemMenu(SubMenu subMenu1, String name, int icon,
			final double radius) {
		if (distance == radius)
			icon = R.drawable.ic_ok;
		subMenu1.add(name).setIcon(icon)
				.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						Intent i = act.getIntent();
						i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						i.putExtra("distance", radius);
						i.putExtra("start", true);
						act.finish();
						NearGenericPlaces.this.startActivityForResult(i, 0); 
						act.overridePendingTransition(0, 0);
						return false;
					}
				});
	}

	/**
	 * Runs on the UI thread from the handler once the query is done; it needs obj, tot, lat, lng
	 * and actualDB already set by CompilaLista.
	 */
	private void findPOI() {
		myListView = new ArrayList<LinearLayout>();
		int i;
		for (i = 0; i < tot; i++) {
			LinearLayout row = new ViewBike(this, obj.get(i).getName(), obj
					.get(i).getLatPOI(), obj.get(i).getLngPOI(),
					obj.get(i).getID() + "", obj.get(i).getOther(), obj.get(i)
							.getType(), actualDB, lat + "", lng + "", image,
					closeWhenTap, false);
			myListView.add(row);
			// The check comes after the add, so the loop stops after index 99, giving at most 100
			// rows even when tot is larger.
			if (i > 98)
				break;

		}

		int pageFirstItem = 11;

		// Rounds up rows/10, e.g. 35 rows give 4 pages; the cap of 10 matches the ten fragment
		// slots.
		int pages = (myListView.size() + 10 - 1) / 10;
		Log.w("total page", "number of page :" + pages);

		if (pages > 10)
			pages = 10;

		// Tab one already exists, so pages-1 tabs are added: for 4 pages the labels are 11 - 20,
		// 21 - 30 and 31 - 40, using classList[0] to classList[2].
		for (int k = 0; k < pages - 1; k++) {
			mTabsAdapter.addTab(actionBar.newTab().setText(
					pageFirstItem + " - " + (pageFirstItem + 9)), classList[k], null);
			pageFirstItem += 10;
		}

		int end;

		// pages beyond the available items make subList throw and end the chain
		try {
			// Each end is min(tot, 10 times the page number): with tot 35 the slices are 0-10,
			// 10-20, 20-30 and 30-35, and the fifth call asks for 40-35, which throws.
			if (10 > tot)
				end = tot;
			else
				end = 10;
			
			// Each fragmentCommunicator field is used directly here, so it must already be set by
			// then.
			fragmentCommunicator1.passDataToFragment(myListView
					.subList(0, end));			

			if (20 > tot)
				end = tot;
			else
				end = 20;
			fragmentCommunicator2.passDataToFragment(myListView.subList(10,
					end));

			if (30 > tot)
				end = tot;
			else
				end = 30;
			fragmentCommunicator3.passDataToFragment(myListView.subList(20,
					end));

			if (40 > tot)
				end = tot;
			else
				end = 40;
			fragmentCommunicator4.passDataToFragment(myListView.subList(30,
					end));

			if (50 > tot)
				end = tot;
			else
				end = 50;
			fragmentCommunicator5.passDataToFragment(myListView.subList(40,
					end));

			if (60 > tot)
				end = tot;
			else
				end = 60;
			fragmentCommunicator6.passDataToFragment(myListView.subList(50,
					end));

			if (70 > tot)
				end = tot;
			else
				end = 70;
			fragmentCommunicator7.passDataToFragment(myListView.subList(60,
					end));

			if (80 > tot)
				end = tot;
			else
				end = 80;
			fragmentCommunicator8.passDataToFragment(myListView.subList(70,
					end));

			if (90 > tot)
				end = tot;
			else
				end = 90;
			fragmentCommunicator9.passDataToFragment(myListView.subList(80,
					end));

			if (100 > tot)
				end = tot;
			else
				end = 100;
			fragmentCommunicator10.passDataToFragment(myListView.subList(90,
					end));
			
			
		} catch (Exception e) {
			Log.i("GlobeTrotter", "Max page!");
			mTabsAdapter.notifyDataSetChanged();	
		}
		// Runs on both the normal and the exception path, so the added tabs are shown either way.
		mTabsAdapter.notifyDataSetChanged();
	}

	/**
	 * Built during construction on the main thread, so handleMessage runs there even though
	 * doInBackground sends the message; the message value is never read.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			actionBar.setTitle(title);
			actionBar.setIcon(icon);
			findPOI();
			return true;
		}
	});
	
	private class CompilaLista extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected String doInBackground(String... params) {
			// Databases are tried in list order, and the loop stops at the first one with a match;
			// tot is set only at that point.
			List<String> dbPaths = FunctionForFile.create_list(ctx);
			for (int i = 0; i < dbPaths.size(); i++) {
				actualDB = dbPaths.get(i);
				db = new POIDatabase(ctx, actualDB);

				// Any type other than 1 to 4 leaves obj, title and icon as they were.
				switch (typeOfPlace) {

				case 1:
					obj = db.getAllBikeSharingPoint(String.valueOf(lat),
							String.valueOf(lng), distance);
					title = R.string.select_bike_sharing;
					icon = R.drawable.ic_home_bike_sharing;
					break;
				case 2:
					obj = db.getAllBikeLane(String.valueOf(lat),
							String.valueOf(lng), distance);
					image = R.drawable.ic_bike_lane;
					icon = R.drawable.ic_home_lane;
					title = R.string.select_bike_lane;
					break;
				case 3:
					obj = db.getAllPlaces(String.valueOf(lat),
							String.valueOf(lng), distance);
					title = R.string.select_destination;
					icon = R.drawable.ic_home_free;
					break;
				case 4:
					obj = db.getTouristPlace(String.valueOf(lat),
							String.valueOf(lng), distance);
					icon = R.drawable.ic_home_free;
					title = R.string.select_destination;
					break;
				}

				if (obj.size() > 0) {
					tot = obj.size();
					break;
				}
			}

			handler.sendEmptyMessage(101);
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			setSupportProgressBarIndeterminateVisibility(false);

			// Fills the parallel lists on the UI thread, one entry per result, for the map item.
			for (int a = 0; a < obj.size(); a++) {
				nomi.add(obj.get(a).getName());
				other.add(obj.get(a).getOther());
				type.add(obj.get(a).getType());

				// Joined with "!", e.g. 45.4 and 9.1 become "45.4!9.1".
				position.add(obj.get(a).getLatPOI() + "!"
						+ obj.get(a).getLngPOI());
			}
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			mTabsAdapter.notifyDataSetChanged();
			finish();
			return false;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onBackPressed() {
		
		Log.i("onBackPressed", actionBar.getDisplayOptions() + "");
		
		// When the bar shows exactly home plus a custom view, back restores home-as-up and the
		// title and shows the map item again instead of leaving.
		if (actionBar.getDisplayOptions() == (ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM)){
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			menuBar.getItem(0).setVisible(true);
			
		}else
			finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// myListView is static, so clearing it drops rows built with this instance's context.
		myListView.clear();
		mTabsAdapter.notifyDataSetChanged();
		// Updates are still registered here if no fix ever arrived.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		Log.w("NearBikeSharing", "stopped");
	}

	/**
	 * Static, so the list is shared by every instance; findPOI replaces it with a new list on each
	 * run.
	 */
	private static List<LinearLayout> myListView = new ArrayList<LinearLayout>();

	@Override
	public void onLocationChanged(Location location) {
		lat = location.getLatitude();
		lng = location.getLongitude();
		Log.w("onLocationChanged", "lat : " + lat + ", lng : " + lng);
		// Once myPoint is set, the map item starts opening the map.
		myPoint = new MyMapPoint(lat, lng);
		mTabsAdapter.notifyDataSetChanged();
		if (locationManager != null) {
			// Only the first fix is used; a later move needs a reload.
			locationManager.removeUpdates(locationListener);
		}
		(new CompilaLista()).execute();
	}

	public static Activity getActivity() {
		return act;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void passDataToActivity(List<LinearLayout> arrayList) {
	}

	/**
	 * findPOI uses each of these in turn, and this class never assigns them, so they must be set
	 * from outside before it runs.
	 */
	public FragmentOne fragmentCommunicator1;

	public FragmentTwo fragmentCommunicator2;
	public FragmentThree fragmentCommunicator3;
	public FragmentFour fragmentCommunicator4;
	public FragmentFive fragmentCommunicator5;
	public FragmentSix fragmentCommunicator6;
	public FragmentSeven fragmentCommunicator7;
	public FragmentEight fragmentCommunicator8;
	public FragmentNine fragmentCommunicator9;
	public FragmentTen fragmentCommunicator10;
}
