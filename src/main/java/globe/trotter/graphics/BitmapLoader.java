/*
 * Loads a reduced bitmap from a file path, reading only the image bounds first to choose a
 * power-of-two sample size.
 */
package globe.trotter.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapLoader {

	/**
	 * Decodes the image file at path, halved as many times as it stays at least width x height.
	 * Returns null when there is no such file or it is not an image.
	 */
	public static Bitmap loadBitmap(String path, int width, int height) {
		if (!new File(path).isFile())
			return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int sample = 1;
		// A 4000x3000 image requested at 1000x700 gives sample 4: both 2000x1500 and 1000x750
		// still fit, but 500 is below 1000.
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
