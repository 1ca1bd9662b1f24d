/*
 * Builds the tappable icon for a media hotspot and opens the matching media. The constructor
 * classifies the item by its popup-type string. A module with a close-button image gets a 35x31
 * placeholder ImageView that WSImageView fills with the remote image. A video gets the video_small
 * drawable, sized by its minimum dimensions. Any other case leaves the view null and the size 0.
 * show() and the static openPopup() parse the type again and dispatch to the activity's media
 * player or module opener, or log a warning.
 */
package com.lorsavia.android.HealthDataManagement.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaActivity;
import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MediaData;

public class PopupHelper {
    public static final String TAG = "PopupHelper";
    public static final int BUTTON_WIDTH = 35;
    public static final int BUTTON_HEIGHT = 31;
    /**
     * Static, so every instance shares one bitmap, created on first need; ARGB_4444 takes two
     * bytes per pixel, so 35 x 31 x 2 = 2170 bytes.
     */
    private static Bitmap placeholderBitmap;
    private MediaData mediaData;
    private LorsaviaActivity activity;
    private PopupType popupType;
    private View view;
    private int width;
    private int height;

    public PopupHelper(LorsaviaActivity activity, MediaData mediaData) {
        this.activity = activity;
        this.mediaData = mediaData;
        // create appropriate view
        popupType = parsePopupType(mediaData.getPopupType(), mediaData.getModuleType());
        // A module without a close-button image falls through both branches, leaving the view
        // null.
        if (popupType == PopupType.MODULE && mediaData.getCloseButtonImage() != null) {
            if (placeholderBitmap == null) {
                placeholderBitmap = Bitmap.createBitmap(BUTTON_WIDTH, BUTTON_HEIGHT, Bitmap.Config.ARGB_4444);
            }
            width = BUTTON_WIDTH;
            height = BUTTON_HEIGHT;
            ImageView imageView = new ImageView(activity);
            imageView.setImageBitmap(placeholderBitmap);
            WSImageView impl = new WSImageView(activity, imageView, mediaData.getCloseButtonImage(), activity.getService());
            impl.setImage(mediaData.getCloseButtonImage(), false);
            this.view = impl;
        }
        else if (popupType == PopupType.VIDEO) {
            ImageView imageView = new ImageView(activity);
            Drawable drawable = activity.getResources().getDrawable(R.drawable.video_small);
            imageView.setImageDrawable(drawable);
            view = imageView;
            // The drawable's minimum size gives the icon size; a drawable with no intrinsic size
            // gives 0.
            width = drawable.getMinimumWidth();
            height = drawable.getMinimumHeight();
        }
    }

    /**
     * type must be non-null, since equalsIgnoreCase is called on it; matching ignores case, so
     * "H264" or "Video" both give VIDEO.
     */
    public static PopupType parsePopupType(String type, String moduleType) {
        if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("h264")) {
            return PopupType.VIDEO;
        }
        if (type.equalsIgnoreCase("module")) {
            return PopupType.MODULE;
        }
        return PopupType.UNKNOWN;
    }

    public View getView() {
        return view;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void show() {
        openPopup(activity, mediaData);
    }

    public static void openPopup(LorsaviaActivity activity, MediaData item) {
        String url = item.getUrl();
        String title = item.getTitle();
        String folioPage = item.getFolioPage();
        PopupType type = parsePopupType(item.getPopupType(), item.getModuleType());
        switch (type) {
            case VIDEO :
                activity.openMediaPlayer(url, title, folioPage);
                break;
            case MODULE :
                // The module is opened against the URL of the application's current document.
                DocumentMetadata doc = activity.getLorsaviaApplication().getCurrentDocument();
                activity.openModule(url, item.getModuleType(), doc.getUrl(), folioPage, item.getTitle());
                break;
            default :
                DebugLog.warning(TAG, "Clicked on an icon that doesn't know how to popup");
                break;
        }
    }

    public enum PopupType {
        UNKNOWN, VIDEO, MODULE
    }

}
