/*
 * Shows a scrollable list of row views supplied by its host, NearGenericPlaces or WayPointsRoute,
 * which holds this fragment in its fragmentCommunicator1 field set in onAttach. onCreateView
 * inflates the layout and clears both containers. passDataToFragment replaces the rows, shows a
 * message card when there are none, and attaches a layout animation to the list. That call needs
 * both the view from onCreateView and the context stored in onAttach.
 */
package globe.trotter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import globe.trotter.anim.GoogleNowAmin;
import globe.trotter.bike.milano.R;
import globe.trotter.bike.milano.activity.NearGenericPlaces;
import globe.trotter.bike.milano.activity.WayPointsRoute;
import globe.trotter.interfaces.ActivityCommunicator;
import globe.trotter.interfaces.FragmentCommunicator;

import java.util.List;

public class FragmentOne extends SherlockFragment implements FragmentCommunicator {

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
		// view_poi must leave scroll_poi before it is re-added below, because addView throws
		// IllegalStateException for a view that already has a parent. The same holds for every row
		// in the list.
		view_poi.removeAllViews();
		scroll_poi.removeAllViews();
		
		for (int i = 0; i < myListView.size(); i++) {
			view_poi.addView(myListView.get(i));
		}
		
		// An empty list gets a single card with the no_pdi text inserted at index 0, so the page
		// is never blank. With one or more rows, nothing extra is added.
		if(myListView.size() < 1){
			TextView informationView = new TextView(context);
			informationView.setText(R.string.no_pdi);
			informationView.setBackgroundResource(R.drawable.card_bg_play);
			informationView.setTextSize(20);
			informationView.setPadding(20, 20, 20, 20);
			informationView.setGravity(Gravity.CENTER);
			view_poi.addView(informationView,0);
		}

		scroll_poi.addView(view_poi);
		
		// The controller from GoogleNowAmin becomes view_poi's layout animation, which plays on
		// its children when they are next laid out.
		GoogleNowAmin anim = new GoogleNowAmin(600);

	     //Set the animation on the list. The 'view_poi' object will use it
	     if(view_poi != null){
	    	 view_poi.setLayoutAnimation(anim.getController());
	     }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		context = this.getActivity();
		activityCommunicator = (ActivityCommunicator) context;

		try {
			((NearGenericPlaces) context).fragmentCommunicator1 = this;
		} catch (Exception e) {
			((WayPointsRoute) context).fragmentCommunicator1 = this;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.w("FRAGMENT 1", "destroyed");
	}
}
