/*
 * Keeps a ViewPager and the action bar tabs in step. The constructor makes this object the pager's
 * adapter and page listener, and addTab makes it each tab's listener. onTabSelected moves the
 * pager, and onPageSelected moves the tab selection. Tabs and pages share one index because mTabs
 * grows in the order the tabs are added, and pages are built lazily from the stored class and
 * arguments.
 */
package globe.trotter.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Pages of a ViewPager, one fragment for each action bar tab. Selecting a tab shows its page and
 * swiping to a page selects its tab. The activity must be a SherlockFragmentActivity.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	private final Context mContext;
	private final ActionBar mActionBar;
	private final ViewPager mViewPager;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	/**
	 * Fragment class and arguments of one page; the same object is the tab's tag, so a tab is
	 * matched to its page by identity.
	 */
	private static final class TabInfo {
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(Class<?> _class, Bundle _args) {
			clss = _class;
			args = _args;
		}
	}

	public TabsAdapter(FragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mActionBar = ((SherlockFragmentActivity) activity).getSupportActionBar();
		mViewPager = pager;
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	/**
	 * The page is added before the tab, since the first tab added is selected at once and
	 * selecting it moves the pager to its page.
	 */
	public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
		TabInfo info = new TabInfo(clss, args);
		tab.setTag(info);
		tab.setTabListener(this);
		mTabs.add(info);
		notifyDataSetChanged();
		mActionBar.addTab(tab);
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		// Builds a new fragment from the class name and arguments whenever the pager asks for this
		// position.
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Only an action bar in tab mode has a selected tab; without tabs the pages are only swiped.
	 */
	@Override
	public void onPageSelected(int position) {
		if (mActionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS)
			mActionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Object tag = tab.getTag();
		for (int i = 0; i < mTabs.size(); i++) {
			// Compares by reference with the tag set in addTab; the matching index is also the
			// page's index.
			if (mTabs.get(i) == tag) {
				mViewPager.setCurrentItem(i);
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
