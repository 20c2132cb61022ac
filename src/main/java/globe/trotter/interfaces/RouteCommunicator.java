/*
 * Two string callbacks that a row can fire on its host, one for each action.
 */
package globe.trotter.interfaces;

/**
 * Implemented by the activities that follow a trip: a place row can add itself as a waypoint or
 * mark itself as visited ("ID!TYPE").
 */
public interface RouteCommunicator {

	public void getNewWaypoint(String waypoint);

	public void addVisited(String name);

}
