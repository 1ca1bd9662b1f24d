/*
 * Reports, for each URL and its target image view, whether an image load succeeded or failed.
 */
package com.lorsavia.android.HealthDataManagement.service;

import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;

public interface ImageLoadListener {
    public void onImageLoaded(String url, WSImageView imgView);
    public void onImageError(String url, WSImageView imgView);
}
