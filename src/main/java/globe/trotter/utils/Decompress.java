/*
 * Holds an archive path and a destination folder. Each searchIntoZip call opens the archive,
 * copies one named entry and closes the archive again.
 */
package globe.trotter.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Pulls single files out of a zip archive into a folder, keeping the path they have inside the
 * archive: entry "extras/1mon.html" goes to location + "extras/1mon.html".
 */
public class Decompress {

	private String zipFile;
	private String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	/**
	 * Extracts the entry named fileName. A missing archive or entry only logs, and nothing is
	 * written.
	 */
	public void searchIntoZip(String fileName) {
		try {
			ZipFile zip = new ZipFile(zipFile);
			try {
				ZipEntry entry = zip.getEntry(fileName);
				if (entry == null || entry.isDirectory()) {
					Log.w("Decompress", fileName + " not in " + zipFile);
					return;
				}
				File target = new File(location, fileName);
				// Creates the entry's subfolders, such as location/extras, before the file is
				// written.
				target.getParentFile().mkdirs();
				// copy closes both the entry stream and the output file.
				FunctionForFile.copy(zip.getInputStream(entry), new FileOutputStream(target));
			} finally {
				// Closed in finally, so the archive is released on the early return and also when
				// copying fails.
				zip.close();
			}
		} catch (IOException e) {
			Log.w("Decompress", "cannot extract " + fileName + ": " + e.getMessage());
		}
	}
}
