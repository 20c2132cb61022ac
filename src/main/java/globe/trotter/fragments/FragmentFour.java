/*
 * Shows a list of prepared place rows inside a scrolling view for its host activity. During attach
 * it places itself in the host's fragmentCommunicator4 field, on NearGenericPlaces or else
 * WayPointsRoute, and the host later delivers rows through passDataToFragment, which needs the
 * containers that onCreateView looks up.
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

/**
 *  FRAGMENT che si occupa di visualizzare la lista dei poi ricevuta..
 * 
 *
 */
public class FragmentFour extends SherlockFragment implements FragmentCommunicator {

	private ActivityCommunicator activityCommunicator;
	/**
	 * Filled with the rows, then added to scroll_poi as its one child each time data arrives.
	 */
	private LinearLayout view_poi;
	private ScrollView scroll_poi;
	private List<LinearLayout> myListView;
	private FragmentActivity context;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragmentone, container, false);
		
		view_poi = (LinearLayout) view.findViewById(R.id.lista_dei_poi);
		scroll_poi = (ScrollView) view.findViewById(R.id.scrollPoi);
		// Emptied here so the screen shows nothing until the first list is pushed.
		view_poi.removeAllViews();
		scroll_poi.removeAllViews();
		return view;

	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void passDataToFragment(List<LinearLayout> myListView) {
		this.myListView=myListView;
		
		// Clearing first means a new list replaces the old rows, and it detaches view_poi so it
		// can be added to scroll_poi once more; an empty list leaves the view blank.
		view_poi.removeAllViews();
    	scroll_poi.removeAllViews();
		
		// il for inserisce ciascuna delle liste ricevute nel contenitore dei poi
		for (int i = 0; i < myListView.size(); i++) {
			view_poi.addView(myListView.get(i));
		}
       
        // The whole container is added as one view, since a ScrollView holds a single child.
        scroll_poi.addView(view_poi); 
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = getActivity();
		// The host has to implement ActivityCommunicator, otherwise attaching throws here.
		activityCommunicator= (ActivityCommunicator) context;
		// A host that is not NearGenericPlaces makes the cast throw ClassCastException, and the
		// catch then registers on WayPointsRoute; any other host type fails that cast as well.
		try{
		((NearGenericPlaces)context).fragmentCommunicator4 = this;
		}catch(Exception e){
			((WayPointsRoute)context).fragmentCommunicator4 = this;
		}
		
		
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.w("FRAGMENT 4","destroyed");
	}

}
