/*
 * Loads a single image on the operation's own thread and reports it through one Message; stitch
 * separately tiles several bitmaps into one. run chooses between the cached file and the network,
 * stores a download under a temporary name and then renames it, then decodes with a power-of-two
 * sample size chosen from the static size limits. Whatever happens, run sends at most one reply
 * and always calls service.finishRequest.
 */
package com.lorsavia.android.HealthDataManagement.service.json;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.service.ImageLoadListener;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.ImageServiceHandler;
import com.lorsavia.android.HealthDataManagement.service.config.ServiceHandler;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;
import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Loads one image: from its file under the image cache when caching and present, else with a GET
 * that is stored there. The image is decoded within maxImageWidth x maxImageHeight and sent to the
 * handler as a what=0 message carrying the url, the status and the bitmap. A download-only run
 * stores the file and reports the status without decoding.
 */
public class BitmapStitcher extends BaseServiceOperation {
    private static final String TAG = "BitmapStitcher";

    /** Largest decoded size; 0 means no limit. Set by LorsaviaActivity from the screen size. */
    public static int maxImageWidth;
    public static int maxImageHeight;

    public BitmapStitcher(LorsaviaService service, String url, ServiceHandler handler) {
        super(service);
        this.url = url;
        this.handler = handler;
    }

    /**
     * The reply goes to an ImageServiceHandler for view (which may be null) and listener.
     */
    public static BitmapStitcher create(WSImageView view, LorsaviaService service, String url,
            ImageLoadListener listener) {
        // The view's requestId is copied onto the handler at creation time; a null view leaves the
        // handler's own value.
        ImageServiceHandler handler = new ImageServiceHandler(view, listener);
        if (view != null) {
            handler.requestId = view.requestId;
        }
        return create(handler, service, url);
    }

    public static BitmapStitcher create(ServiceHandler handler, LorsaviaService service, String url) {
        return new BitmapStitcher(service, url, handler);
    }

    public void setCaching(boolean caching) {
        setCacheable(caching);
    }

    public static String imagePath(String url) {
        // Image files live in one flat images folder, named by the MD5 of the url, apart from the
        // per-url folders that BaseServiceOperation uses.
        File folder = new File(LorsaviaApplication.getInstance().getCacheDir(), "images");
        return new File(folder, StringUtils.md5(url)).getPath();
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        // Stays STATUS_ERROR unless a file is present and either the run is download-only or the
        // decode succeeds.
        int status = ServiceHandler.STATUS_ERROR;
        try {
            File file = new File(imagePath(url));
            // With caching off, an existing file is fetched again; if that fetch fails, the old
            // file still exists and is decoded below, so it serves as a fallback.
            if (!readFromCache || !file.exists()) {
                InputStream in = openInputStream(url);
                if (in != null) {
                    store(in, file);
                }
            }
            // Checked again rather than trusting the fetch: a failed download, a failed rename or
            // a non-200 reply all leave this false unless an older copy is there.
            if (file.exists()) {
                if (downloadOnly) {
                    status = ServiceHandler.STATUS_OK;
                } else {
                    bitmap = decode(file.getPath());
                    if (bitmap != null) {
                        status = ServiceHandler.STATUS_OK;
                    }
                }
            }
        } catch (Exception x) {
            DebugLog.error(TAG, "Error loading " + url + ": " + DebugLog.stackTraceOf(x));
        } finally {
            try {
                ServiceHandler target = handler;
                if (!cancelled && target != null) {
                    Message msg = target.obtainMessage(0);
                    Bundle b = new Bundle();
                    b.putString(ServiceHandler.KEY_URL, url);
                    b.putInt(ServiceHandler.KEY_STATUS, status);
                    b.putParcelable(ServiceHandler.KEY_PAYLOAD, bitmap);
                    b.putBoolean("com.lorsavia.use.image.cache", isCacheable());
                    msg.setData(b);
                    target.sendMessage(msg);
                }
            } finally {
                // In its own finally, so the service is told the request ended even if building or
                // sending the message throws.
                service.finishRequest(this);
            }
        }
    }

    /**
     * Writes the body beside file and then renames it, so a partial download never looks cached.
     */
    private static void store(InputStream in, File file) throws Exception {
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
        // If the rename fails, the partial copy is removed and the target keeps whatever it held
        // before.
        if (!part.renameTo(file)) {
            part.delete();
        }
    }

    /**
     * Decodes the file, halving its size until it fits maxImageWidth x maxImageHeight.
     */
    private static Bitmap decode(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        // Example: a 3000x2000 file with limits of 800x600 tries 1 (3000 is too wide), then 2
        // (1500 is too wide), then 4, giving 750x500, which fits. A file that cannot be read
        // leaves outWidth and outHeight at -1, so the loop stops at 1 and the second decode
        // returns null.
        while ((maxImageWidth > 0 && bounds.outWidth / sample > maxImageWidth)
                || (maxImageHeight > 0 && bounds.outHeight / sample > maxImageHeight)) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Draws the tiles in list order, left to right and then row by row, scaled so that together
     * they fill width x height. The number of columns is the one whose grid of tiles (each the
     * size of the first) has the aspect ratio closest to width x height. Returns null on failure.
     */
    public static Bitmap stitch(List<Bitmap> tiles, int width, int height) {
        try {
            int count = tiles.size();
            // An empty list throws here and ends in the catch below, which returns null; every
            // tile is later drawn into a cell sized from the target, whatever its own size.
            int tileWidth = tiles.get(0).getWidth();
            int tileHeight = tiles.get(0).getHeight();
            int columns = count;
            if (width > 0 && height > 0) {
                double best = Double.MAX_VALUE;
                // Example: five 100x100 tiles into 300x200. One column gives 5 rows and a misfit
                // of about 2.0; two columns give about 0.81; three columns with 2 rows give
                // exactly 0; four give 0.29; five give 1.2. So three columns are used, and the
                // sixth cell stays empty.
                for (int c = 1; c <= count; c++) {
                    int r = (count + c - 1) / c;
                    // The logarithm makes a grid twice too wide and one twice too tall equally
                    // bad; the strict < keeps the fewer columns on a tie.
                    double misfit = Math.abs(Math.log((double) (c * tileWidth) * height
                            / ((double) (r * tileHeight) * width)));
                    if (misfit < best) {
                        best = misfit;
                        columns = c;
                    }
                }
            } else {
                // Without a positive target size, the tiles form one row at the first tile's size,
                // and columns stays at count.
                width = count * tileWidth;
                height = tileHeight;
            }
            int rows = (count + columns - 1) / columns;
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            for (int i = 0; i < count; i++) {
                int col = i % columns;
                int row = i / columns;
                // Edges come from integer products, so neighbouring cells share an edge and the
                // last one reaches the full width; with width 300 and three columns the edges are
                // 0, 100, 200 and 300.
                Rect cell = new Rect(col * width / columns, row * height / rows,
                        (col + 1) * width / columns, (row + 1) * height / rows);
                canvas.drawBitmap(tiles.get(i), null, cell, paint);
            }
            return result;
        } catch (Exception x) {
            DebugLog.error(TAG, "Error stitching: " + x);
        } catch (OutOfMemoryError x) {
            DebugLog.error(TAG, "Out of memory stitching " + width + "x" + height);
        }
        return null;
    }
}
