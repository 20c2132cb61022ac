/*
 * Same list-of-rows argument as ActivityCommunicator, passed the other way, from activity to
 * fragment.
 */
package globe.trotter.interfaces;

import android.widget.LinearLayout;

import java.util.List;

/**
 * Implemented by the list fragments: the host activity pushes in the cards one page shows.
 */
public interface FragmentCommunicator {

	public void passDataToFragment(List<LinearLayout> myListView);

}
