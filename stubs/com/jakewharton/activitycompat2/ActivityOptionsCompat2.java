/*
 * Small replacement for the ActivityCompat2 library, which no registry serves: it hands the
 * thumbnail scale-up animation on to the platform's ActivityOptions.
 */
package com.jakewharton.activitycompat2;

import android.app.ActivityOptions;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

public class ActivityOptionsCompat2 {

	private final ActivityOptions mOptions;

	private ActivityOptionsCompat2(ActivityOptions options) {
		mOptions = options;
	}

	/**
	 * Needs API 16 here; the library instead returned empty options on older platforms.
	 */
	public static ActivityOptionsCompat2 makeThumbnailScaleUpAnimation(View source, Bitmap thumbnail, int startX,
			int startY) {
		return new ActivityOptionsCompat2(ActivityOptions.makeThumbnailScaleUpAnimation(source, thumbnail, startX,
				startY));
	}

	public Bundle toBundle() {
		return mOptions.toBundle();
	}
}
