/*
 * Adds to WSImageView only a list of tile URLs that callers fill in. The field is final, so
 * getImageUrls always hands out the same live list, and changes made through it are seen by every
 * holder.
 */
package com.lorsavia.android.HealthDataManagement.widgets;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * A WSImageView whose image is stitched from several tile images. CompoundImageServiceHandler
 * collects the tiles and stitches them in the order of getImageUrls.
 */
public class WSCompoundImageView extends WSImageView {

	private final ArrayList<String> imageUrls = new ArrayList<String>();

	public WSCompoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArrayList<String> getImageUrls() {
		return imageUrls;
	}
}
