/*
 * Holds only the listener contract for the cover gallery: open, close, page-change and refresh
 * callbacks, plus a touch hook that returns a boolean to its caller.
 */
package com.lorsavia.android.HealthDataManagement.widgets;

import android.view.MotionEvent;

/**
 * The library's gallery of document covers. Its host hears of it through GalleryListener.
 */
public class ImageGallery {

	/**
	 * Implemented by the library screen; handleTouch opens the selected document.
	 */
	public interface GalleryListener {
		void onGalleryOpened();

		void onGalleryClosed();

		void onGalleryPageChanged();

		void onGalleryRefresh();

		boolean handleTouch(MotionEvent event);
	}
}
