/*
 * One method taking a list of LinearLayout rows, passed from fragment to activity, the reverse of
 * FragmentCommunicator.
 */
package globe.trotter.interfaces;

import android.widget.LinearLayout;

import java.util.List;

/**
 * Implemented by the activities that host the list fragments, so a fragment can hand its cards
 * back to its host.
 */
public interface ActivityCommunicator {

	public void passDataToActivity(List<LinearLayout> myListView);

}
