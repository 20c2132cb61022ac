/*
 * Fragment activity whose whole content is a ViewPager created in code; a TabsAdapter connects the
 * pager to action-bar tabs. It registers a single "Extras" tab backed by FragmentExtra. The theme
 * from the shared preferences is applied before the activity is created, and the home icon closes
 * the screen.
 */
package globe.trotter.bike.milano.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import globe.trotter.bike.milano.R;
import globe.trotter.fragments.FragmentExtra;
import globe.trotter.graphics.SetActionBarThemed;
import globe.trotter.interfaces.ActivityCommunicator;
import globe.trotter.utils.MySharedPreferences;
import globe.trotter.utils.TabsAdapter;

import java.util.List;

public class Download extends SherlockFragmentActivity implements ActivityCommunicator

{

	private TabsAdapter mTabsAdapter; 
	public FragmentExtra fragmentExtras;
	private ViewPager mViewPager;
	private ActionBar actionBar;
	
	public static int number_of_poi = 0;
	  
	private MySharedPreferences prefs;
	
	private Context ctx = this;

	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	
    	this.prefs = new MySharedPreferences(this);
    	// The theme is set before super.onCreate so it is in effect when the window and action bar
    	// are built.
    	this.setTheme(this.prefs.getTheme());
    	
        super.onCreate(savedInstanceState);
        
        mViewPager = new ViewPager(this);
        // A pager created in code has no id, and fragments placed into it are attached by
        // container id, so it is given R.id.pager.
        mViewPager.setId(R.id.pager);
        setContentView(mViewPager);

        mTabsAdapter = new TabsAdapter(this, mViewPager);
        // Up to ten pages on each side of the current one are kept alive instead of being
        // destroyed when off screen.
        mViewPager.setOffscreenPageLimit(10);
        
        actionBar = SetActionBarThemed.setActionBar(getSupportActionBar(),
				ctx, prefs);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setIcon(R.drawable.ic_home_free);
        // The only tab; FragmentExtra is created with no arguments.
        mTabsAdapter.addTab(actionBar.newTab().setText("Extras"), FragmentExtra.class, null);

        setSupportProgressBarIndeterminateVisibility(true);
    }

public boolean onOptionsItemSelected(
		com.actionbarsherlock.view.MenuItem item) {

	switch (item.getItemId()) {

	case android.R.id.home:
		
		// The adapter is told to refresh just before the screen closes.
		mTabsAdapter.notifyDataSetChanged();
		finish();
				
		return false;
			
	default:
		return super.onOptionsItemSelected(item);

	}
	
	
}



	@Override
	public void passDataToActivity(List<LinearLayout> myListView) {
		
	}



}
