/*
 * Shows a list of row layouts supplied by the host activity inside a scrolling container. On
 * attach it casts the host to ActivityCommunicator and registers itself in the host's
 * fragmentCommunicator2 field, so the activity can push rows by calling passDataToFragment. That
 * call uses the views looked up in onCreateView, so it only works once the view has been created.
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
 * Fragment that shows the list of views passed by the activity,
 * implements {@link FragmentCommunicator}.
 */
public class FragmentTwo extends SherlockFragment implements FragmentCommunicator{
	
	private FragmentActivity context;
    private LinearLayout view_poi;
    private ScrollView scroll_poi;
    private List<LinearLayout> myListView;
    private ActivityCommunicator activityCommunicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragmentone, container, false);
        view_poi = (LinearLayout)view.findViewById(R.id.lista_dei_poi); 
        scroll_poi = (ScrollView)view.findViewById(R.id.scrollPoi);
        
        return view;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

	/**
	 * Rebuilds the list from scratch on every call, keeping a reference to the latest rows.
	 */
	@Override
	public void passDataToFragment(List<LinearLayout> myListView) {
		this.myListView = myListView;	
		view_poi.removeAllViews();
		// Emptying the ScrollView detaches view_poi, so re-adding it afterwards does not fail
		// because the child already has a parent.
		scroll_poi.removeAllViews();
		// Android rejects a child that already has a parent, so each row passed in must be
		// detached.
		for( int i=0; i < myListView.size(); i++){
			view_poi.addView(myListView.get(i));
		}
		scroll_poi.addView(view_poi);
	}

    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
		context = getActivity();

		// Throws ClassCastException if the host does not implement ActivityCommunicator.
		activityCommunicator = (ActivityCommunicator) context;
		// The host is either NearGenericPlaces or WayPointsRoute
		try {
			((NearGenericPlaces)context).fragmentCommunicator2 = this;
		}catch(Exception e) {
			((WayPointsRoute)context).fragmentCommunicator2 = this;
		}	
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.w("FRAGMENT 2", "destroyed");
	}
	
}
