/*
 * Holds one page of a scrollable row list and plugs itself into whichever host attached it,
 * NearGenericPlaces or WayPointsRoute, through that host's fragmentCommunicator9 field.
 * onCreateView inflates the shared layout and clears both containers. passDataToFragment later
 * swaps in a new set of rows. It uses the containers found in onCreateView, so it can only run
 * while the view exists.
 */
package globe.trotter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;

import globe.trotter.bike.milano.R;
import globe.trotter.bike.milano.activity.NearGenericPlaces;
import globe.trotter.bike.milano.activity.WayPointsRoute;
import globe.trotter.interfaces.ActivityCommunicator;
import globe.trotter.interfaces.FragmentCommunicator;

import java.util.List;

public class FragmentNine extends SherlockFragment implements FragmentCommunicator {

	private FragmentActivity context;
	private ActivityCommunicator activityCommunicator;
	private LinearLayout view_poi;
	private ScrollView scroll_poi;
	private List<LinearLayout> myListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragmentone, container, false);

		view_poi = (LinearLayout) view.findViewById(R.id.lista_dei_poi);
		scroll_poi = (ScrollView) view.findViewById(R.id.scrollPoi);
		
		view_poi.removeAllViews();
		scroll_poi.removeAllViews();
	
		return view;
	}

	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void passDataToFragment(List<LinearLayout> myListView) {

		this.myListView = myListView;
		// Emptying scroll_poi detaches view_poi so that it can be added back at the end. addView
		// throws IllegalStateException for a view that already has a parent, and that applies to
		// each row too.
		view_poi.removeAllViews();
		scroll_poi.removeAllViews();
		
		for (int i = 0; i < myListView.size(); i++) {
			view_poi.addView(myListView.get(i));
		}

		scroll_poi.addView(view_poi);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		context = this.getActivity();
		activityCommunicator = (ActivityCommunicator) context;

		// A host that is not a NearGenericPlaces makes this cast throw ClassCastException, and the
		// catch retries as WayPointsRoute. Any other host makes that second cast throw out of
		// onAttach.
		try {
			((NearGenericPlaces) context).fragmentCommunicator9 = this;
		} catch (Exception e) {
			((WayPointsRoute) context).fragmentCommunicator9 = this;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.w("FRAGMENT 4", "destroyed");
	}
}
