/*
 * Empties the app cache directory recursively: trimCache walks its children and deleteDir removes
 * each tree depth-first.
 */
package globe.trotter.utils;

import android.content.Context;

import java.io.File;

public class ClearCache {

	/**
	 * Deletes everything in the app's cache folder; the folder itself stays.
	 */
	public static void trimCache(Context context) {
		File dir = context.getCacheDir();
		if (dir.isDirectory()) {
			for (File child : dir.listFiles()) {
				deleteDir(child);
			}
		}
	}

	private static boolean deleteDir(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteDir(child);
			}
		}
		// Children are removed first because File.delete only removes an empty directory.
		return file.delete();
	}
}
