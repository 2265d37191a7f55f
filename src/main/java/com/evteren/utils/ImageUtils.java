/*
 * Reads image sizes with a decode of the bounds only, before any pixels are loaded. decodeFile
 * uses those bounds to pick a power-of-two sample size and load a reduced bitmap, and
 * updateImageView shows that bitmap. imageSmallerThan judges the size from the bounds alone,
 * without decoding pixels.
 */
package com.evteren.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

/**
 * Image loading that keeps decoded bitmaps small.
 */
public final class ImageUtils {

	/**
	 * Shows the image at path in the view, decoded to at most
	 * UtilConstants.MAX_IMAGE_DIMENSION_FOR_PREVIEW. Returns the bitmap it set, or null, leaving the
	 * view as it was, when there is no path, no file or no readable image.
	 */
	public static Bitmap updateImageView(ImageView view, String path) {
		if (path == null || path.equals("")) {
			return null;
		}
		Bitmap bitmap = decodeFile(new File(path), UtilConstants.MAX_IMAGE_DIMENSION_FOR_PREVIEW);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
		return bitmap;
	}

	/**
	 * Decodes the file, halving it until both sides fit in maxDimension; for example 1200x800
	 * with 500 decodes at 300x200. Returns null for a missing or unreadable file.
	 */
	public static Bitmap decodeFile(File file, int maxDimension) {
		if (!file.exists()) {
			return null;
		}
		BitmapFactory.Options options = readBounds(file);
		int sampleSize = 1;
		// If the bounds cannot be read, outWidth and outHeight stay at -1. The loop then never
		// runs, and the full decode at sample size 1 returns null.
		while (options.outWidth / sampleSize > maxDimension || options.outHeight / sampleSize > maxDimension) {
			sampleSize *= 2;
		}
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		// The doubling above always yields a power of two, which is the form the decoder uses for
		// inSampleSize.
		decodeOptions.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getPath(), decodeOptions);
	}

	/**
	 * True when the file is an image with no side longer than maxDimension.
	 */
	public static boolean imageSmallerThan(File file, int maxDimension) {
		BitmapFactory.Options options = readBounds(file);
		// A failed bounds read leaves outWidth at -1, so the > 0 test rejects files that are not
		// decodable images.
		return options.outWidth > 0 && options.outWidth <= maxDimension && options.outHeight <= maxDimension;
	}

	private static BitmapFactory.Options readBounds(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile returns null and fills only the size fields of
		// options, so no pixel memory is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		return options;
	}
}
