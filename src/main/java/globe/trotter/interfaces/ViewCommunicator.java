/*
 * Two overloads of one callback, so the argument type chooses between a single text and several.
 */
package globe.trotter.interfaces;

import java.util.ArrayList;

/**
 * Implemented by the rows whose subtitle the activity fills in: one text, or a list of texts.
 */
public interface ViewCommunicator {

	public void passDataToView(String testo);

	public void passDataToView(ArrayList<String> result);

}
