/*
 * Screen where a ride is set up before a route is calculated: four option rows are stacked in a
 * linear layout and animated in. Results that come back with request codes 1 to 4 are handed to
 * the matching row, and the start and destination locations are kept from them. An action-bar item
 * then opens the route screen with start, end and the static list of places, or warns when no
 * destination has been chosen yet. The static place lists live beyond a single instance and are
 * reset when the activity is destroyed.
 */
package globe.trotter.bike.milano.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import globe.trotter.anim.GoogleNowAmin;
import globe.trotter.bike.milano.R;
import globe.trotter.graphics.SetActionBarThemed;
import globe.trotter.graphics.ViewBeforeStart;
import globe.trotter.utils.MySharedPreferences;

import java.util.ArrayList;

public class BeforeStart extends SherlockActivity

{

	/**
	 * Static, so the same list is seen by every instance; its contents are sent as the "places"
	 * extra when the route is requested.
	 */
	public static ArrayList<String> placesToView = new ArrayList<String>();
	public static ArrayList<String> placesToViewList = new ArrayList<String>();

	private ActionBar actionBar;
	private Menu menuBar;

	private ViewBeforeStart item1, item2, item3, item4;
	/**
	 * Both are filled from the "geo" extra of activity results; end stays null until a destination
	 * result arrives, and that null blocks the route action.
	 */
	private String end, start;

	private String version = "";
	private MySharedPreferences prefs;

	private LinearLayout beforeLay;

	/**
	 * Kept so the anonymous listeners below can reach the activity, since inside them "this" is
	 * the listener.
	 */
	private Context ctx = this;

	protected void onDestroy() {

		super.onDestroy();

		// Fresh empty lists are assigned because static fields outlive the activity; without this,
		// the next visit would start with the old places selected.
		placesToView = new ArrayList<String>();
		placesToViewList = new ArrayList<String>();

		Log.w("BeforeStart", "stopped");

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.prefs = new MySharedPreferences(this);
		// The theme has to be applied before setContentView so the layout is inflated with it.
		this.setTheme(this.prefs.getTheme());

		setContentView(R.layout.activity_before_start);

		this.actionBar = SetActionBarThemed.setActionBar(
				this.getSupportActionBar(), this, prefs);
		this.actionBar.setIcon(R.drawable.ic_home_tour);

		// Trip mode is reset to riding every time this screen is created.
		prefs.setTripMode(R.string.ride);

		beforeLay = (LinearLayout) findViewById(R.id.before_lay);

		try {
			// If the package lookup fails, version keeps its empty-string default.
			version = this.getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Rows appear in the order they are added, so the walk-or-ride row sits on top even though
		// it is item2.
		item2 = new ViewBeforeStart(this, this, R.string.walk_or_ride,
				R.string.ride, R.drawable.ic_ride);

		beforeLay.addView(item2);

		item1 = new ViewBeforeStart(this, this, R.string.find_bike_sharing,
				R.string.free, R.drawable.ic_ride);

		beforeLay.addView(item1);

		item3 = new ViewBeforeStart(this, this,
				R.string.select_poi_to_view, R.string.free,
				R.drawable.ic_location_place);

		beforeLay.addView(item3);

		item4 = new ViewBeforeStart(this, this, R.string.select_destination,
				R.string.select_destination, R.drawable.ic_finish);

		beforeLay.addView(item4);

		GoogleNowAmin anim = new GoogleNowAmin(400);

		// With 400 ms per row and a 0.25 delay, the four rows start at 0, 100, 200 and 300 ms.
		beforeLay.setLayoutAnimation(anim.getController());

	}

	public boolean onCreateOptionsMenu(final Menu menu) {

		this.menuBar = menu;

		this.menuBar
				.add(R.string.calcola_percorso)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							public boolean onMenuItemClick(MenuItem item) {

								// Only end is checked; start is null if no bike-sharing result has
								// arrived and is then sent as a null extra.
								if (end != null) {
									Intent intent = new Intent(ctx,
											MapsRoute2.class);
									intent.putExtra("start", start);
									intent.putExtra("end", end);
									intent.putExtra("places", placesToView);
									startActivity(intent);
								} else {

									AlertDialog.Builder builder = new AlertDialog.Builder(
											ctx);
									builder.setTitle(R.string.attenzione)
											.setMessage(R.string.no_destination)
											.setCancelable(false)
											.setNegativeButton(
													"Ok",
													new DialogInterface.OnClickListener() {

														public void onClick(
																final DialogInterface dialog,
																final int id) {

															dialog.cancel();
														}
													});
									AlertDialog alert = builder.create();
									alert.show();
								}

								return false;
							}
						})
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);

	}

	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:

			// The home icon simply closes this screen.
			finish();

			return false;

		default:
			return super.onOptionsItemSelected(item);

		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// The request code selects the row, and only result code 100 is acted on; any other result
		// leaves the rows and locations unchanged.
		if (requestCode == 1) {

			if (resultCode == 100) {

				String result = data.getStringExtra("result");
				// Code 1 is the bike-sharing answer, and its "geo" becomes the route start.
				start = data.getStringExtra("geo");

				item1.passDataToView(result);
			}

		} else if (requestCode == 2) {
			if (resultCode == 100) {

				String result = data.getStringExtra("result");
				item2.passDataToView(result);
			}
		} else if (requestCode == 3) {

			if (resultCode == 100) {

				// Code 3 returns a list of strings rather than a single string.
				ArrayList<String> result = data
						.getStringArrayListExtra("result");
				item3.passDataToView(result);
			}

		} else if (requestCode == 4) {

			if (resultCode == 100) {

				String result = data.getStringExtra("result");
				// Code 4 is the destination; setting end is what enables the route action.
				end = data.getStringExtra("geo");
				item4.passDataToView(result);
			}

		}

	}

}
