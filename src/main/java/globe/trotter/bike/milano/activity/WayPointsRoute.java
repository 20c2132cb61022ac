/*
 * Shows points of interest near the user's position, ten per tab in up to ten tabs, and returns
 * the selection to the caller when the user leaves. It asks for location updates, keeps only the
 * first fix, and starts CompilaLista. That task queries the POI databases in a background thread
 * until one returns places within the chosen distance, then posts to a Handler. The Handler runs
 * findPOI on the main thread, which builds a ViewBike row for each place, adds tabs and hands each
 * fragment its slice of rows. Every exit (OK, home, Back) sets result 100 with
 * BeforeStart.placesToViewList.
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
import com.actionbarsherlock.view.Window;
import com.devspark.appmsg.AppMsg;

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

public class WayPointsRoute extends SherlockFragmentActivity implements LocationListener, ActivityCommunicator {

    /**
     * Static so getActivity can hand out the latest created instance to other code; onCreate
     * overwrites it.
     */
    public static Activity act;
    public static MyMapPoint myPoint;
    /**
     * Static list of the built rows; findPOI replaces it with a new list and onDestroy clears it.
     */
    private static List<LinearLayout> myListView = new ArrayList<LinearLayout>();
    /**
     * Number of places found by the query. findPOI uses it to size the tabs and the slices, even
     * though at most 100 rows are built.
     */
    public int tot;
    /**
     * Set by CompilaLista; when false, findPOI rebuilds the rows but adds no tabs and passes no
     * data to the fragments.
     */
    public boolean reload;
    public List<ObjectDB> obj;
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
    private LocationManager locationManager;
    private String provider;
    private double lat, lng;
    private ActionBar actionBar;
    private LocationMan loc;
    private LocationListener locationListener = this;
    private Context ctx = this;
    private POIDatabase db;
    private String actualDB;
    private List<String> shownNames;
    private List<String> previousNames;
    private TabsAdapter mTabsAdapter;
    private ViewPager mViewPager;
    private MySharedPreferences prefs;
    /**
     * Fragment classes for tabs 2 to 10: index i is the tab showing items 10*(i+1)+1 to
     * 10*(i+1)+10, so index 0 (FragmentTwo) shows 11 - 20.
     */
    private Class<?>[] classList = {FragmentTwo.class, FragmentThree.class, FragmentFour.class,
            FragmentFive.class, FragmentSix.class, FragmentSeven.class, FragmentEight.class,
            FragmentNine.class, FragmentTen.class,};
    /**
     * Map lists filled in onPostExecute; they are only appended to, so each query adds its places
     * after the earlier ones.
     */
    private ArrayList<String> nomi = new ArrayList<String>();
    private ArrayList<String> other = new ArrayList<String>();
    private ArrayList<String> position = new ArrayList<String>();
    private ArrayList<String> type = new ArrayList<String>();
    /**
     * Search radius passed to getTouristPlace, replaced by the "distance" extra when the intent
     * carries extras.
     */
    private double distance = 0.2;
 /**
  * Created while the activity is built on the main thread, so findPOI runs there even though
  * CompilaLista sends the message from its background thread.
  */
 private Handler handler = new Handler(new Handler.Callback() {
     public boolean handleMessage(Message msg) {
         findPOI(reload);
         return true;
     }
 });

    @Override
    protected void onDestroy() {

        Log.w("FreeTour", "stopped");

        // Empties the shared row list and refreshes the adapter, so no rows from this screen stay
        // in the static list after it is destroyed.
        myListView.clear();
        mTabsAdapter.notifyDataSetChanged();

        if (locationManager != null) {

            // Stops updates in case no fix ever arrived, since onLocationChanged would otherwise
            // have removed them.
            locationManager.removeUpdates(locationListener);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.w("FreeTour", "PAUSED");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        prefs = new MySharedPreferences(this);

        setTheme(prefs.getTheme());

        // Must be requested before setContentView, or the action bar spinner shown on the next
        // lines cannot be enabled.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        act = this;

        mViewPager = new ViewPager(this);
        mViewPager.setId(R.id.pager);
        setContentView(mViewPager);

        setSupportProgressBarIndeterminateVisibility(true);
        actionBar = SetActionBarThemed.setActionBar(getSupportActionBar(), ctx, prefs);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setIcon(R.drawable.ic_home_free);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // Bundle.getDouble returns 0.0 when the key is missing, so extras without "distance"
            // set the radius to zero.
            distance = extras.getDouble("distance");
        }

        ///OTTENGO IL NOME DEL LOCATION PROVIDER
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        loc = new LocationMan(this, ctx, prefs.getColorBar(), false);
        // When no provider is returned no updates are requested, so onLocationChanged never runs
        // and no list is loaded.
        provider = loc.locationTypeRequest(locationManager);

        if (provider != null) {
            // Asks for updates at most every 60000 ms or 50 m of movement, though only the first
            // fix is used.
            locationManager.requestLocationUpdates(provider, 60000, 50, this);
        }

        actionBar.setTitle(R.string.select_poi_to_view);
        AppMsg.Style style = new AppMsg.Style(AppMsg.LENGTH_SHORT, prefs.getColorBar());
        AppMsg appMsg = AppMsg.makeText(act, R.string.toast_refresh, style);
        appMsg.show();

        mTabsAdapter = new TabsAdapter(this, mViewPager);
        mViewPager.setOffscreenPageLimit(10);
        // Only the first tab exists at start; findPOI adds the rest once the number of places is
        // known.
        mTabsAdapter.addTab(actionBar.newTab().setText("1 - 10"), FragmentOne.class, null);

    }

    public boolean onCreateOptionsMenu(Menu menu) {

        // Closes the screen with result code 100 and returns BeforeStart.placesToViewList under
        // "result", the same as the home button and Back.
        menu.add("OK").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", BeforeStart.placesToViewList);
                act.setResult(100, returnIntent);
                act.finish();
                return false;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                mTabsAdapter.notifyDataSetChanged();
                Log.i("onBackPressed", actionBar.getDisplayOptions() + "");

                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", BeforeStart.placesToViewList);
                act.setResult(100, returnIntent);
                act.finish();
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {

        Log.i("onBackPressed", actionBar.getDisplayOptions() + "");

        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", BeforeStart.placesToViewList);
        act.setResult(100, returnIntent);
        act.finish();
    }

    public static Activity getActivity() {

        return act;
    }

    @Override
    public void onLocationChanged(Location location) {

        // Stores the fix in fields that CompilaLista and findPOI read later for the query and the
        // row distances.
        lat = location.getLatitude();
        lng = location.getLongitude();
        Log.w("onLocationChanged", "lat : " + lat + ", lng : " + lng);
        myPoint = new MyMapPoint(lat, lng);
        mTabsAdapter.notifyDataSetChanged();

        if (locationManager != null) {

            // Updates are removed after the first fix, so the list is loaded once per screen and
            // does not follow the user.
            locationManager.removeUpdates(locationListener);
        }

        new CompilaLista().execute();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    private void findPOI(boolean reload) {

        // Saves the names shown last time, so CompilaLista can compare the two latest name lists
        // on its next run.
        previousNames = shownNames;

        shownNames = new ArrayList<String>();
        myListView = new ArrayList<LinearLayout>();

        for (int i = 0; i < obj.size(); i++) {

            LinearLayout item = new ViewBike(this, obj.get(i).getName(), obj.get(i)
                    .getLatPOI(), obj.get(i).getLngPOI(), "" + obj.get(i).getID(), obj
                    .get(i).getOther(), obj.get(i).getType(), actualDB, lat + "", lng + "",
                    R.drawable.monumento, false, true);
            myListView.add(item);
            shownNames.add(obj.get(i).getName());

            // The break comes after the add, so when i reaches 99 the loop stops with 100 rows,
            // matching ten tabs of ten.
            if (i > 98) {

                break;
            }
        }

        // SÈ QUALCOSA é CAMBIATO CARICO LA NUOVA LISTVIEW
        if (reload) {

            // Rounds up to whole pages: tot = 23 gives (23 + 9) / 10 = 3 pages, so the loop below
            // adds tabs "11 - 20" and "21 - 30". tot = 150 gives 15, capped at 10.
            int pageNumber = (tot + 10 - 1) / 10;
            if (pageNumber > 10) {

                pageNumber = 10;
            }

            int itemNumber = 11;

            // Starts at i = 0 because the first tab already exists; pageNumber - 1 extra tabs are
            // taken from classList in order.
            for (int i = 0; i < pageNumber - 1; i++) {

                mTabsAdapter.addTab(actionBar.newTab().setText(itemNumber + " - " + (itemNumber + 9)), classList[i], null);
                itemNumber += 10;
            }

            // With tot = 23, the first three slices are [0,10), [10,20) and [20,23); the fourth,
            // subList(30, 23), throws, and the catch skips the remaining calls. A fragment field
            // that is still null also lands in the catch.
            try {

                fragmentCommunicator1.passDataToFragment(myListView.subList(0, (10 > tot) ? tot : 10));
                fragmentCommunicator2.passDataToFragment(myListView.subList(10, (20 > tot) ? tot : 20));
                fragmentCommunicator3.passDataToFragment(myListView.subList(20, (30 > tot) ? tot : 30));
                fragmentCommunicator4.passDataToFragment(myListView.subList(30, (40 > tot) ? tot : 40));
                fragmentCommunicator5.passDataToFragment(myListView.subList(40, (50 > tot) ? tot : 50));
                fragmentCommunicator6.passDataToFragment(myListView.subList(50, (60 > tot) ? tot : 60));
                fragmentCommunicator7.passDataToFragment(myListView.subList(60, (70 > tot) ? tot : 70));
                fragmentCommunicator8.passDataToFragment(myListView.subList(70, (80 > tot) ? tot : 80));
                fragmentCommunicator9.passDataToFragment(myListView.subList(80, (90 > tot) ? tot : 90));
                fragmentCommunicator10.passDataToFragment(myListView.subList(90, (100 > tot) ? tot : 100));

            } catch (Exception e) {

                mTabsAdapter.notifyDataSetChanged();
            }

            mTabsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void passDataToActivity(List<LinearLayout> myListView) {

    }

    private class CompilaLista extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // Walks the database paths in list order and keeps the first one whose query returns
            // at least one place; tot is set only then.
            List<String> dbPaths = FunctionForFile.create_list(ctx);

            for (int i = 0; i < dbPaths.size(); i++) {

                // Carica la lista di POI
                actualDB = dbPaths.get(i);

                db = new POIDatabase(ctx, actualDB);

                // Runs on the background thread and assigns the shared obj field, which findPOI
                // and onPostExecute later read on the main thread.
                obj = db.getTouristPlace(String.valueOf(lat), String.valueOf(lng), distance);

                if (obj.size() > 0) {

                    tot = obj.size();
                    break;
                }
            }

            // Defaults to reloading; with no earlier list, as on the first run, the tabs are
            // always built.
            reload = true;

            // Compare with the previous list to decide whether to reload
            if (previousNames != null) {

                for (int i = 0; i < previousNames.size(); i++) {

                    try {

                        Log.w("COMPARE 1", shownNames.get(i));
                        Log.w("COMPARE 2", previousNames.get(i));

                        // Any differing position sets reload and stops; all equal positions leave
                        // it false, and index errors from lists of different lengths are
                        // swallowed, keeping the last value.
                        if (!previousNames.get(i).equals(shownNames.get(i))) {

                            reload = true;
                            break;

                        } else {

                            reload = false;
                        }

                    } catch (Exception e) {

                    }
                }
            }

             // Hands control back to the main thread through the Handler; the value 101 is not
             // read by handleMessage.
             handler.sendEmptyMessage(101);
            
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Hides the action bar spinner that onPreExecute and onCreate turned on.
            setSupportProgressBarIndeterminateVisibility(false);

            for (int i = 0; i < obj.size(); i++) {

                // CARICO I VALORI NELLE ARRAYLIST PER LA MAPPA
                nomi.add(obj.get(i).getName());
                other.add(obj.get(i).getOther());
                type.add(obj.get(i).getType());
                // Coordinates are stored as one string, latitude and longitude joined by "!".
                position.add(obj.get(i).getLatPOI() + "!" + obj.get(i).getLngPOI());
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            setSupportProgressBarIndeterminateVisibility(true);
        }
    }
}
