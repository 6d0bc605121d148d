/*
 * Receives the outcome of an asynchronous bitmap load: the bitmap, or a failure.
 */
package com.calnovex.watchappstore;

import android.graphics.Bitmap;

public interface BitmapLoadingListener {
	public void onLoadSucceeded(Bitmap bitmap);
	public void onFailure();
}
