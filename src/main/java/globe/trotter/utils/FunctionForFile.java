/*
 * Manages the place databases on external storage. createDirIfNotExists prepares a folder, and
 * copyAssets overwrites every bundled database there. create_list returns their paths, copying any
 * missing one first. All three use the DATABASES list and the PATH_DB folder, and copy is the
 * shared stream copier that closes both streams.
 */
package globe.trotter.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Files of the app on the external storage: its folders and the place databases copied there
 * from the assets.
 */
public class FunctionForFile {

	/**
	 * The place databases the app ships in its assets, in the order they are searched.
	 */
	private static final String[] DATABASES = { "db" };

	/**
	 * Makes the folder (and its parents) under the external storage, for example
	 * CostantStrings.PATH_DB. Returns false only when it is missing and cannot be made.
	 */
	public static boolean createDirIfNotExists(String path) {
		File folder = new File(Environment.getExternalStorageDirectory(), path);
		if (folder.exists())
			return true;
		return folder.mkdirs();
	}

	/**
	 * Copies each bundled place database into CostantStrings.PATH_DB, over any older copy.
	 */
	public static void copyAssets(Context context) throws IOException {
		for (String name : DATABASES) {
			// Paths are joined as plain strings, so PATH_DB has to begin and end with a separator.
			copy(context.getAssets().open(name), new FileOutputStream(new File(Environment.getExternalStorageDirectory() + CostantStrings.PATH_DB + name)));
		}
	}

	/**
	 * Writes all of in to out, then closes both.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[1024];
			int read;
			// read returns -1 at the end of the stream, and only the bytes actually read are
			// written.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Full paths of the place databases on the storage, ready for POIDatabase. A bundled database
	 * missing there (the first-run set-up was skipped) is copied first.
	 */
	public static List<String> create_list(Context context) {
		List<String> list = new ArrayList<String>();
		for (String name : DATABASES) {
			File db = new File(Environment.getExternalStorageDirectory() + CostantStrings.PATH_DB + name);
			try {
				// A copy is tried only when the file is missing and the folder exists or can be
				// made.
				if (!db.exists() && createDirIfNotExists(CostantStrings.PATH_DB))
					copy(context.getAssets().open(name), new FileOutputStream(db));
			} catch (IOException e) {
				// A failed copy deletes the partial file, so the exists check below leaves a
				// broken database out of the list.
				db.delete();
			}
			if (db.exists())
				list.add(db.getPath());
		}
		return list;
	}
}
