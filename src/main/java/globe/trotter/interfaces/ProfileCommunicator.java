/*
 * A single callback carrying a file path string rather than views.
 */
package globe.trotter.interfaces;

/**
 * Implemented by the profile page: the host passes the path of the picture the user picked.
 */
public interface ProfileCommunicator {

	public void passDataToFragment(String picturePath);

}
