/*
 * The view moves through three steps: fetch, image load and tap. refreshAds submits an
 * AdvertisementOperation with this view as its callback; onItemLoaded keeps the ad and starts
 * loading its image; onImageLoaded records the view; and a click records the tap and opens the
 * link. The fetching flag and the held ad stop loadAds from asking twice, while refreshAds always
 * asks. Image events are passed on to the hosting context when it listens for them.
 */
package com.lorsavia.android.HealthDataManagement.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lorsavia.android.HealthDataManagement.activities.LorsaviaActivity;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaTabActivity;
import com.lorsavia.android.HealthDataManagement.service.ImageLoadListener;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.operation.AdvertisementOperation;
import com.lorsavia.android.HealthDataManagement.util.AnalyticsTracker;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * The in-app ad banner (ad_switcher). It fetches the default advertisement through the service,
 * shows its image, opens its link in the hosting activity when tapped, and reports each view and
 * tap as an in-app banner of the app section named by its location. It takes no room until an ad
 * image has loaded.
 */
public class AdvertisementView extends WSImageView implements ServiceCallback, ImageLoadListener {
	private static final String TAG = "AdvertisementView";

	private String adLocation;
	private AdvertisementMetadata ad;
	/**
	 * True from submit until onItemLoaded or onItemUpdated answers; while it is true, loadAds
	 * starts nothing.
	 */
	private boolean fetching;
	private Context context;
	private ImageLoadListener hostListener;

	public AdvertisementView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.FIT_CENTER);
		setDelegate(this);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAd();
			}
		});
	}

	/**
	 * A null location keeps the current one. A host that listens for images hears of the ad's.
	 */
	public void setup(String location, LorsaviaService service, Context ctx) {
		setAdLocation(location == null ? adLocation : location);
		context = ctx;
		// The host listener is only ever replaced, never cleared, so a later setup with a
		// non-listening context keeps the previous one.
		if (ctx instanceof ImageLoadListener) {
			hostListener = (ImageLoadListener) ctx;
		}
		setService(service);
	}

	public void setAdLocation(String location) {
		adLocation = location;
	}

	/**
	 * Fetches an ad unless one is held or on its way.
	 */
	public void loadAds(LorsaviaService service, Context ctx) {
		// A held ad also blocks this, so only refreshAds replaces an ad.
		if (ad == null && !fetching) {
			refreshAds(service, ctx);
		}
	}

	public void loadAds(String appSection, LorsaviaService service, Context ctx) {
		setAdLocation(appSection);
		loadAds(service, ctx);
	}

	/**
	 * Fetches a new ad. Without a service nothing is fetched; a later load, refresh or show does it.
	 */
	public void refreshAds(LorsaviaService service, Context ctx) {
		if (ctx != null) {
			context = ctx;
		}
		// The passed context is kept even when no service is given, so a later show can reuse it.
		if (service == null) {
			DebugLog.debug(TAG, "no service yet, ads wait");
			return;
		}
		setService(service);
		fetching = true;
		// Falls back to the view's own context when none was given.
		AdvertisementOperation op = AdvertisementOperation.createDefault(
				context != null ? context : getContext(), service, this);
		service.submitRequest(op, this);
	}

	/**
	 * Shows the banner, fetching an ad if none is held yet.
	 */
	public void show(LorsaviaService service) {
		setVisibility(View.VISIBLE);
		// Uses the context stored by setup or refreshAds, which may be null; refreshAds then keeps
		// whatever context it already has.
		loadAds(service, context);
	}

	@Override
	public void onItemLoaded(WSBase item, int requestId) {
		fetching = false;
		// An answer without an image link leaves the held ad, if any, and its image unchanged.
		if (item instanceof AdvertisementMetadata
				&& ((AdvertisementMetadata) item).getImageLink() != null) {
			ad = (AdvertisementMetadata) item;
			loadImage(ad.getImageLink(), true);
		} else {
			DebugLog.debug(TAG, "no advertisement for " + adLocation);
		}
	}

	@Override
	public void onItemUpdated(WSBase item, int requestId) {
		fetching = false;
		// A failure also clears fetching, so the next loadAds may try again.
		DebugLog.error(TAG, "advertisement request failed: " + (item == null ? "" : item.getMessage()));
	}

	@Override
	public void onServiceConnected() {
	}

	@Override
	public void onServiceDisconnected() {
	}

	@Override
	public void onImageLoaded(String url, WSImageView view) {
		// Every load of the image counts as a view, so reloading the same ad counts again.
		if (ad != null) {
			AnalyticsTracker.trackAdView(AnalyticsTracker.AdFormat.INAPP_BANNER, appSection(),
					adTitle(), ad.getLink());
		}
		if (hostListener != null) {
			hostListener.onImageLoaded(url, view);
		}
	}

	@Override
	public void onImageError(String url, WSImageView view) {
		if (hostListener != null) {
			hostListener.onImageError(url, view);
		}
	}

	private void openAd() {
		// Without an ad or a link, the tap is neither counted nor acted on.
		if (ad == null || StringUtils.isEmpty(ad.getLink())) {
			return;
		}
		AnalyticsTracker.trackClickedAd(AnalyticsTracker.AdFormat.INAPP_BANNER, appSection(),
				adTitle(), ad.getLink());
		Context host = getContext();
		// The tap is counted before this check, so in any other host it is recorded but nothing
		// opens.
		if (host instanceof LorsaviaActivity) {
			((LorsaviaActivity) host).openLink(ad.getLink());
		} else if (host instanceof LorsaviaTabActivity) {
			((LorsaviaTabActivity) host).openUrl(ad.getLink());
		}
	}

	/**
	 * The section whose name is the location; the library, home of the tab banner, otherwise.
	 */
	private AnalyticsTracker.AppSection appSection() {
		// Matching ignores case; a null location matches nothing and falls through to LIBRARY.
		for (AnalyticsTracker.AppSection section : AnalyticsTracker.AppSection.values()) {
			if (section.getValue().equalsIgnoreCase(adLocation)) {
				return section;
			}
		}
		return AnalyticsTracker.AppSection.LIBRARY;
	}

	private String adTitle() {
		// Called only when ad is non-null; a missing title falls back to the file name of the
		// image link.
		return ad.getTitle() != null ? ad.getTitle() : StringUtils.fileNameFromUrl(ad.getImageLink());
	}
}
