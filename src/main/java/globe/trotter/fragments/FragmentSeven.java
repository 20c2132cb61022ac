/*
 * Presents a scrollable list of row views and hands itself to its host, NearGenericPlaces or
 * WayPointsRoute, through the host's fragmentCommunicator7 field. The host must also implement
 * ActivityCommunicator. onCreateView inflates the shared layout and leaves both containers empty.
 * Each passDataToFragment call then rebuilds the list from the given rows, using the containers
 * found in onCreateView, so it needs the view to exist.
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

public class FragmentSeven extends SherlockFragment implements FragmentCommunicator {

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
		// scroll_poi is cleared so that view_poi has no parent when it is re-added at the end.
		// addView throws IllegalStateException otherwise, and rows that still have a parent fail
		// the same way.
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

		// When the host is not a NearGenericPlaces, the cast throws ClassCastException and the
		// catch tries WayPointsRoute instead. A host of neither type makes that second cast throw.
		try {
			((NearGenericPlaces) context).fragmentCommunicator7 = this;
		} catch (Exception e) {
			((WayPointsRoute) context).fragmentCommunicator7 = this;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.w("FRAGMENT 4", "destroyed");
	}
}
