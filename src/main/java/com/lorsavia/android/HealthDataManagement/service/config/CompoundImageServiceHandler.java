package com.lorsavia.android.HealthDataManagement.service.config;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.HealthDataManagement.service.ImageLoadListener;
import com.lorsavia.android.HealthDataManagement.service.json.BitmapStitcher;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.widgets.WSCompoundImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects the bitmaps for all image URLs of a WSCompoundImageView. Once all of them have
 * arrived, they are stitched together in URL order by the BitmapStitcher and the result is shown
 * in the image view.
 */
public class CompoundImageServiceHandler extends ImageServiceHandler {

	private static final String logTag = "CompoundImageServiceHandler";

	private int width;
	private int height;

	private HashMap<String, Bitmap> bitmaps;

	public CompoundImageServiceHandler(WSCompoundImageView imageView, ImageLoadListener icl) {
		super(imageView, icl);
		bitmaps = new HashMap<String, Bitmap>();
	}

	/**
	 * Runs once per image. Only messages with what == 0 count.
	 */
	@Override
	public void handleMessage(Message m) {
		// Called once for each loaded image

		if (m.what != 0) return;
		Bundle b = m.getData();

		if (b == null) return;

		String url = b.getString(KEY_URL);
		ArrayList<String> urls = ((WSCompoundImageView) imageView).getImageUrls();
		
		// Drops a reply for a URL the view no longer lists.
		if (urls.contains(url) == false) {
			// This is no longer the url we are looking for, abort mission
			return;
		}
		
		// The check applies only when both ids are positive. A zero on either side accepts the
		// reply.
		if (requestId > 0 && imageView.requestId > 0 && imageView.requestId != requestId) {
			// A different request has been placed. Abort this mission.
			return;
		}

		Bitmap bmp = b.getParcelable(KEY_PAYLOAD);

		if (bmp != null) {
			int statusCode = b.getInt(KEY_STATUS);

			// Bitmaps already collected stay in the map after an error.
			if (statusCode == STATUS_ERROR) {
				if (listenerRef != null && listenerRef.get() != null) {
					listenerRef.get().onImageError(b.getString(KEY_URL), imageView);
				}
				return;
			}

			// Store the url and bitmap
			if (bitmaps.containsKey(url) == false) {
				// Only the first bitmap per URL is kept, so the size check below counts distinct
				// URLs.
				bitmaps.put(url, bmp);
			}

			// For example, with 3 URLs the first 2 arrivals return here.
			if (bitmaps.size() < urls.size()) {
				// We still have images to load
				return;
			}
			
			// We must have all of the images now
			
			// Pop off the images
			ArrayList<Bitmap> list = new ArrayList<Bitmap>();
			// The stitch order follows getImageUrls, not the order of arrival.
			for (String s : urls) {
				Bitmap bitmap = bitmaps.get(s);
				if (bitmap == null) {
					DebugLog.warning(logTag, "image is missing:" + s);
					if (listenerRef != null && listenerRef.get() != null) {
						listenerRef.get().onImageError(b.getString(KEY_URL), imageView);
					}
					return;
				}
				list.add(bitmap);
			}

			if (imageView != null) {
				
				// A zero or negative size falls back to the view's maximum. setWidth or setHeight
				// must be called before the last image arrives.
				if (width <= 0) {
					width = imageView.getMaxWidth();
				}
				if (height <= 0) {
					height = imageView.getMaxHeight();
				}
				
				Bitmap stitchedBmp = BitmapStitcher.stitch(list, width, height);

				// Release the collected images
				bitmaps.clear();
				// A fresh map after stitching, so a later reply for a listed URL starts the next
				// full set of images.
				bitmaps = new HashMap<String, Bitmap>();

				if (stitchedBmp == null) {
					imageView.showError();
				} else {
					// The image is cached when the flag is absent.
					boolean shouldCache = b.getBoolean("com.lorsavia.use.image.cache", true);
					imageView.setImage(stitchedBmp, shouldCache);
					
					if (imageView.getDisplayedChild() == 0) {
						imageView.showNext();
					}
				}
			}

			// onImageLoaded gets only the URL of the last image to arrive.
			if (statusCode == STATUS_OK) {
				if (listenerRef != null && listenerRef.get() != null) {
					listenerRef.get().onImageLoaded(b.getString(KEY_URL), imageView);
				}
			}

		} else if (imageView != null) {
			// No bitmap shows the error view but does not call onImageError.
			imageView.showError();
		}
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	
}
