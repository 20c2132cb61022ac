/*
 * Displays the rows its MyWorld host passes in, inside a scrolling view. When attached it puts
 * itself in MyWorld.fragmentMyTrips, and the host then calls passDataToFragment, which works on
 * the containers that onCreateView has already found.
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

/**
 * fragment che visualizza i mie viaggi :)
 *
 */
public class FragmentMyTrips extends SherlockFragment implements FragmentCommunicator {

	
	private ActivityCommunicator activityCommunicator;
	/**
	 * Gets the rows and is then set as the scroll view's one child.
	 */
	private LinearLayout view_poi;
	private ScrollView scroll_poi;
	private FragmentActivity context;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragmentone, container, false);
		view_poi = (LinearLayout) view.findViewById(R.id.lista_dei_poi);
		scroll_poi = (ScrollView) view.findViewById(R.id.scrollPoi);
		view_poi.removeAllViews();
		// Nothing is shown until MyWorld sends the first list.
		scroll_poi.removeAllViews();
		return view;

	}
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
         super.setUserVisibleHint(isVisibleToUser);
}

	@Override
	public void passDataToFragment(List<LinearLayout> myListView) {
		// Clearing first lets each new list replace the previous rows and frees view_poi to be
		// added again; an empty list leaves a blank view.
		view_poi.removeAllViews();
    	scroll_poi.removeAllViews();

		for (int i = 0; i < myListView.size(); i++) {
			view_poi.addView(myListView.get(i));
		}
       
        // Added as a single view, since a ScrollView takes only one child.
        scroll_poi.addView(view_poi);
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = getActivity();
	    // Attaching to an activity that is not a MyWorld implementing ActivityCommunicator throws
	    // ClassCastException here or on the next cast.
	    activityCommunicator= (ActivityCommunicator) context;
		((MyWorld)context).fragmentMyTrips = this;
		
	}
	 @Override
	 public void onDestroyView() {
	     super.onDestroyView();
		 Log.w("FragmentMyWorstPlace","destroyed");
	     }

}
