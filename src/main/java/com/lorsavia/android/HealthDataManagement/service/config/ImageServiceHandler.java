package com.lorsavia.android.HealthDataManagement.service.config;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.HealthDataManagement.service.ImageLoadListener;
import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;

import java.lang.ref.WeakReference;

/**
 * The ImageServiceHandler class handles the response of an image load. When a return message is
 * received, the handleMessage method sets the image in the associated WSImageView and notifies the
 * ImageLoadListener. It is safe to pass null for the WSImageView for the case where the view may
 * no longer exist, and only the ImageLoadListener needs to be called.
 */
public class ImageServiceHandler extends ServiceHandler {
	private static final String logTag = "ImageServiceHandler";
	protected WeakReference<ImageLoadListener> listenerRef;

	protected WSImageView imageView;

	/**
	 * With no listener, listenerRef stays null, and every use checks for that.
	 */
	public ImageServiceHandler(WSImageView imageView) {
		this.imageView = imageView;
	}

	/**
	 * @param imgListener the image load listener
	 */
	public ImageServiceHandler(ImageLoadListener imgListener) {
		this.listenerRef = new WeakReference<ImageLoadListener>(imgListener);
	}

	public ImageServiceHandler(WSImageView imageView, ImageLoadListener imgListener) {
		this.imageView = imageView;
		this.listenerRef = new WeakReference<ImageLoadListener>(imgListener);
	}

	/**
	 * Handle a message with a loaded image.
	 */
	@Override
	public void handleMessage(Message m) {
		// Handles one message, then releases the view and listener, so later messages have no
		// effect.
		try {
			int statusCode = STATUS_ERROR;
			if (m.what != 0) {
				return;
			}

			Bundle b = m.getData();

			if (b == null) {
				return;
			}

			// Drops a reply whose URL no longer matches the view.
			if (imageView != null && !b.getString(KEY_URL).equals(imageView.getImageUrl())) {
				// this is no longer the url we are looking for, abort mission
				return;
			}

			// With no view, the bundle's status goes straight to the listener.
			if (imageView == null) {
				statusCode = b.getInt(KEY_STATUS);
			} else {
				try {
					if (requestId > 0 && imageView.requestId > 0 && imageView.requestId != requestId) {
						// this is no longer the request we are looking for, abort mission
						return;
					}

					Bitmap bmp = b.getParcelable(KEY_PAYLOAD);

					// A missing bitmap leaves the status at error, so the listener gets
					// onImageError even if the bundle said OK.
					if (bmp != null) {
						statusCode = b.getInt(KEY_STATUS);
					}

					if (imageView != null) {
						if (bmp == null) {
							imageView.showError();
						} else {
							boolean shouldCache = b.getBoolean("com.lorsavia.use.image.cache", true);
							imageView.setImage(bmp, shouldCache);

							if (imageView.getDisplayedChild() == 0) {
								imageView.showNext();
							}
						}
					}
				} catch (Exception ex) {
					// A failure while setting the image is reported to the listener as an error.
					ex.printStackTrace();
					statusCode = STATUS_ERROR;
				}
			}

			// A status that is neither OK nor ERROR notifies nobody.
			if (statusCode == STATUS_OK) {
				if (listenerRef != null && listenerRef.get() != null) {
					listenerRef.get().onImageLoaded(b.getString(KEY_URL), imageView);
				}
			} else if (statusCode == STATUS_ERROR) {
				if (listenerRef != null && listenerRef.get() != null) {
					listenerRef.get().onImageError(b.getString(KEY_URL), imageView);
				}
			}

			// Release the view and the listener once the message is handled
			imageView = null;
			listenerRef = null;

		} catch (Exception ex) {
			// Any exception ends here, and in that case the view and listener are not released.
			ex.printStackTrace();
		}
	}

	WSImageView getImageView() {
		return imageView;
	}

	/**
	 * Sets the listener of the ServiceHandler
	 * 
	 * @param icl The ImageLoadListener to add to the handler
	 */
	public void setListener(ImageLoadListener icl) {
		this.listenerRef = new WeakReference<ImageLoadListener>(icl);
	}

	public ImageLoadListener getListener() {
		if (listenerRef != null) {
			return listenerRef.get();
		}
		return null;
	}

}
