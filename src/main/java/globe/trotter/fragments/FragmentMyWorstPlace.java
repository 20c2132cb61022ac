/*
 * Displays a scrollable list of row views built elsewhere and registers itself on the MyWorld host
 * so that the host can push rows to it. onAttach stores the host. onCreateView inflates the layout
 * and empties both containers. Each passDataToFragment call then replaces every row, so it can
 * only run while the view exists.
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
import globe.trotter.bike.milano.activity.MyWorld;
import globe.trotter.interfaces.ActivityCommunicator;
import globe.trotter.interfaces.FragmentCommunicator;

import java.util.List;

public class FragmentMyWorstPlace extends SherlockFragment implements FragmentCommunicator {

	private FragmentActivity context;
	private ActivityCommunicator activityCommunicator;

	private LinearLayout view_poi;
	private ScrollView scroll_poi;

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

		// scroll_poi is emptied as well because view_poi is added back to it below, and addView
		// throws IllegalStateException for a view that still has a parent.
		view_poi.removeAllViews();
		scroll_poi.removeAllViews();

		// Rows keep list order, and every row view must be free of a parent. An empty list leaves
		// the scroll view holding only an empty view_poi.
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

		((MyWorld) context).fragmentMyWorstPlace = this;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.w("FragmentMyWorstPlace", "destroyed");
	}
}
