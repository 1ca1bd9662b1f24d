/*
 * Shows a loading child until a bitmap for the current URL arrives, then the image child.
 * loadImage picks one of three paths: a memory-cache hit shown at once, a submit to the service
 * through a BitmapStitcher, or a pending flag kept until setService or setAutoLoadImage(true) can
 * submit. setImage(Bitmap) and showError end a load. requestId, stamped from a counter shared by
 * all instances, tells the current load from older ones.
 */
package com.lorsavia.android.HealthDataManagement.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaActivity;
import com.lorsavia.android.HealthDataManagement.service.ImageLoadListener;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.json.BitmapStitcher;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;

/**
 * An image loaded from a URL through the LorsaviaService. It is a two-child ViewSwitcher: child 0
 * is the loading view, shown until the image arrives, and child 1 the ImageView that shows it.
 * A URL given before the service is remembered and loaded once setService supplies one. Images
 * set with the cache flag are kept in memory by URL and shown at once on the next load.
 */
public class WSImageView extends ViewSwitcher {
	private static final String TAG = "WSImageView";

	/**
	 * One counter for every instance, so two loads in the process never get the same requestId; it
	 * only grows.
	 */
	private static long lastRequestId;

	/**
	 * The budget is an eighth of the heap limit in bytes, clamped to int; a 256 MB limit gives
	 * 33,554,432 bytes. The cache is static, so a bitmap cached by one view is a hit for every
	 * view.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			// Weighing entries in bytes keeps the unit the same as the budget's; a 1000×800
			// ARGB_8888 bitmap counts 3,200,000 bytes, so about ten fit in the 256 MB example.
			return bitmap.getByteCount();
		}
	};

	/**
	 * Stamped anew on every load and copied into the request's handler, which drops the replies
	 * of older loads.
	 */
	public long requestId;

	private ImageView imageView;
	private LorsaviaService service;
	private ImageLoadListener delegate;
	private String imageUrl;
	private boolean useCache = true;
	private boolean autoLoadImage = true;
	private boolean pending;
	/**
	 * True from submit until setImage(Bitmap) or showError; together with the displayed child it
	 * lets loadImage skip a repeat request.
	 */
	private boolean loading;
	private int maxWidth;
	private int maxHeight;

	public WSImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Child 0 must be added first, because getLoadingImageView, init and setDisplayedChild(0)
		// all take index 0 as the loading view.
		addView(new ImageView(context));
		addImageView(new ImageView(context));
	}

	/**
	 * The given view is the loading view, shown until the image of url loads (setImage or
	 * loadImage starts it).
	 */
	public WSImageView(Context context, ImageView loadingView, String url, LorsaviaService service) {
		super(context);
		addView(loadingView);
		addImageView(new ImageView(context));
		this.imageUrl = url;
		// Only stores the URL and service. Nothing loads yet, and a later loadImage with this same
		// URL still starts a request, because nothing is loading or shown.
		this.service = service;
	}

	private void addImageView(ImageView view) {
		imageView = view;
		imageView.setAdjustViewBounds(true);
		addView(imageView);
	}

	/**
	 * Takes the image view from factory in place of the default one, shows the app icon while
	 * loading and sets the service (which may still be null).
	 */
	public void init(ViewSwitcher.ViewFactory factory, LorsaviaService service) {
		// Child 1 must be the image view that a constructor added; the factory's view takes its
		// place at index 1, and child 0 must be an ImageView for the cast below.
		removeViewAt(1);
		imageView = (ImageView) factory.makeView();
		addView(imageView);
		ImageView loadingView = (ImageView) getChildAt(0);
		loadingView.setScaleType(ImageView.ScaleType.CENTER);
		loadingView.setImageResource(R.drawable.icon);
		setService(service);
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		imageView.setScaleType(scaleType);
	}

	public View getLoadingImageView() {
		return getChildAt(0);
	}

	/**
	 * A load that waited for a service starts here.
	 */
	public void setService(LorsaviaService service) {
		this.service = service;
		// Only a load that loadImage left pending is submitted; a null service or autoload turned
		// off keeps it waiting.
		if (pending && service != null && autoLoadImage) {
			submit();
		}
	}

	public void setDelegate(ImageLoadListener delegate) {
		this.delegate = delegate;
	}

	/**
	 * With autoLoad false, loadImage only remembers the URL; setting it true again loads it.
	 */
	public void setAutoLoadImage(boolean autoLoad) {
		this.autoLoadImage = autoLoad;
		if (autoLoad && pending && service != null) {
			submit();
		}
	}

	public void setMaxWidth(int maxWidth) {
		// Applies to the image view in place at the time; a view that init installs later does not
		// get it, though getMaxWidth still reports it.
		this.maxWidth = maxWidth;
		imageView.setMaxWidth(maxWidth);
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
		imageView.setMaxHeight(maxHeight);
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	/**
	 * Uses the context's service when none is set yet, and the image caches.
	 */
	public void loadImage(Context context, String url) {
		// The activity's service is taken only when none is set; a context of another type leaves
		// the service null, so the load stays pending.
		if (service == null && context instanceof LorsaviaActivity) {
			service = ((LorsaviaActivity) context).getService();
		}
		loadImage(url, true);
	}

	/**
	 * Shows the loading view and requests the image of url; cache lets it come from the memory
	 * and disk caches and keeps it there. Loading the URL that is already shown or on its way does
	 * nothing, so list rows can bind again freely. A null URL only shows the loading view.
	 */
	public void loadImage(String url, boolean cache) {
		// A list row bound twice with the same URL, while its request is out or after its image is
		// shown, returns here. After showError nothing is loading and child 0 is shown, so the
		// same URL goes through again.
		if (url != null && url.equals(imageUrl) && (loading || getDisplayedChild() == 1)) {
			return;
		}
		imageUrl = url;
		useCache = cache;
		pending = false;
		loading = false;
		// Stamped even for a null URL or a cache hit, so any reply still due for the previous URL
		// carries an older id.
		requestId = ++lastRequestId;
		// Clearing first keeps a reused view from showing the previous image when the image child
		// is displayed again.
		imageView.setImageDrawable(null);
		setDisplayedChild(0);
		if (url == null) {
			return;
		}
		Bitmap cached = cache ? memoryCache.get(url) : null;
		if (cached != null) {
			// The flag is false because the bitmap is already cached under this URL. Since
			// setImage(Bitmap) never switches children, the switch happens here, and the delegate
			// hears of it before loadImage returns.
			setImage(cached, false);
			setDisplayedChild(1);
			if (delegate != null) {
				delegate.onImageLoaded(url, this);
			}
		} else if (service != null && autoLoadImage) {
			submit();
		} else {
			// The URL is already stored, so setService or setAutoLoadImage(true) can submit it
			// later.
			pending = true;
		}
	}

	private void submit() {
		pending = false;
		loading = true;
		// Needs a non-null service; every caller checks this first. This load's cache flag goes
		// with the stitcher.
		BitmapStitcher stitcher = BitmapStitcher.create(this, service, imageUrl, delegate);
		stitcher.setCaching(useCache);
		service.submitRequest(stitcher, this);
	}

	/**
	 * Loads the image of url, as loadImage does.
	 */
	public void setImage(String url, boolean cache) {
		loadImage(url, cache);
	}

	/**
	 * Shows bitmap once the image view is displayed; cache keeps it in memory under the current
	 * URL.
	 */
	public void setImage(Bitmap bitmap, boolean cache) {
		// Clears loading for loadImage's repeat check but leaves the displayed child alone, so the
		// caller has to show child 1 itself.
		loading = false;
		imageView.setImageBitmap(bitmap);
		// Stored under whatever URL is current at the call; a null bitmap or null URL is never
		// stored.
		if (cache && imageUrl != null && bitmap != null) {
			memoryCache.put(imageUrl, bitmap);
		}
	}

	/**
	 * The image could not be had: the loading view stays, and the same URL may be loaded again.
	 */
	public void showError() {
		DebugLog.warning(TAG, "could not load image " + imageUrl);
		// With loading false and child 0 shown, a later loadImage of the same URL is no longer
		// skipped, which is what allows a retry.
		loading = false;
		imageView.setImageDrawable(null);
		setDisplayedChild(0);
	}
}
