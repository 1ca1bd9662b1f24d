/*
 * Downloads a document's page images, thumbnails, articles and page-link data for offline use, one
 * request at a time. The enqueue methods count every item into totalCount but queue only the items
 * whose cache file is missing, so completedCount starts at the number already on disk. resume()
 * submits the first queued operation to the service. Each success or failure callback then
 * increments completedCount, notifies the listener, and either starts the next operation or, once
 * completedCount reaches totalCount, clears the queue and reports onAllDone. cancel() only stops
 * further submissions; the request already submitted still reports back.
 */
package com.lorsavia.android.HealthDataManagement.util;

import android.content.Context;

import com.lorsavia.android.HealthDataManagement.adapters.PageListSource;
import com.lorsavia.android.HealthDataManagement.service.ImageLoadListener;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.json.BaseServiceOperation;
import com.lorsavia.android.HealthDataManagement.service.json.BitmapStitcher;
import com.lorsavia.android.HealthDataManagement.service.operation.ArticleOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.PageLinksOperation;
import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Downloader implements ImageLoadListener, ServiceCallback {

  private static final String TAG = "Downloader";
  private Context context;
  private LorsaviaService service;
  /**
   * When true, thumbnail URLs are rewritten from the "/mobile_tn2/" path to "/mobile_tn/".
   */
  private boolean tabletThumbs = false;
  private int totalCount = 0;
  private ArrayList<BaseServiceOperation> queue = new ArrayList<BaseServiceOperation>();
  /**
   * Volatile, so a cancel() on one thread is seen by startNext() on another.
   */
  private volatile boolean cancelled;
  public int completedCount = 0;
  private DownloadListener listener;
  private DocumentMetadata document;

  public Downloader(final DocumentMetadata document, final DownloadListener listener,
         Context context, LorsaviaService service) {
    this.document = document;
    this.listener = listener;
    this.context = context;
    this.service = service;
  }

  public int enqueueAll(List<String> articleIds, List<PageMetadata> pages, PageListSource source) {
    enqueueImages(pages);
    enqueueFiles(articleIds);
    enqueuePages(pages, source);
    // Recomputed from the counts. For example, 10 pages and 3 articles give 20 + 3 + 10 = 43
    // items; if 30 are missing, 30 are queued and completedCount starts at 13.
    completedCount = totalCount - queue.size();
    return queue.size();
  }

  /**
   * Lifts a cancel and starts only the first queued operation; the rest are chained from the
   * completion callbacks.
   */
  public void resume() {
    cancelled = false;
    startNext();
  }

  public int enqueueItems(List<String> items) {
    enqueueFiles(items);
    completedCount = totalCount - queue.size();
    return queue.size();
  }

  public void cancel() {
    cancelled = true;
  }

  /**
   * Each page contributes two files, the full image and the thumbnail, and each counts toward
   * totalCount whether it is queued or not.
   */
  protected void enqueueImages(List<PageMetadata> pages) {
    for (PageMetadata page : pages) {
      String imageUrl = page.getImage();
      String path = BitmapStitcher.imagePath(imageUrl);
      File file = new File(path);
      if (!file.exists()) {
        BitmapStitcher imageOp = BitmapStitcher.create(null, service, imageUrl, this);
        imageOp.setCaching(false);
        imageOp.setDownloadOnly(true);
        queue.add(imageOp);
      }
      totalCount++;
      imageUrl = page.getTnImage();
      if (tabletThumbs) {
        // Only the first occurrence of the path segment is replaced.
        imageUrl = StringUtils.replaceLimited(imageUrl, "/mobile_tn2/", "/mobile_tn/", 1);
      }
      path = BitmapStitcher.imagePath(imageUrl);
      file = new File(path);
      if (!file.exists()) {
        BitmapStitcher imageOp = BitmapStitcher.create(null, service, imageUrl, this);
        imageOp.setCaching(false);
        imageOp.setDownloadOnly(true);
        queue.add(imageOp);
      }
      totalCount++;
    }
  }

  protected void enqueueFiles(List<String> items) {
    // A null list adds nothing to the count or the queue.
    if (items == null) return;
    totalCount += items.size();
    for (String aid : items) {
      ArticleOperation articleOp = ArticleOperation.createForArticle(context, service, this, document, aid, false);
      // The cache path is derived from the operation's URL and file name; an existing file means
      // the item is already downloaded.
      String path = BaseServiceOperation.cachePath(articleOp.getUrl(), articleOp.getFileName());
      File file = new File(path);
      if (!file.exists()) {
        articleOp.setDownloadOnly(true);
        queue.add(articleOp);
      }
    }
  }

  protected void enqueuePages(List<PageMetadata> pages, PageListSource source) {
    totalCount += pages.size();
    for (PageMetadata page : pages) {
      PageLinksOperation operation = PageLinksOperation.createForPageList(context, service, this, document, page.getPageNumber(), source);
      String path = BaseServiceOperation.cachePath(operation.getUrl(), operation.getFileName());
      File file = new File(path);
      if (!file.exists()) {
        operation.setDownloadOnly(true);
        queue.add(operation);
      }
    }
  }

  private void startNext() {
    if (!cancelled && !queue.isEmpty()) {
      // Taken from the head, so enqueueAll's items run in order: images, then articles, then
      // pages.
      BaseServiceOperation op = queue.remove(0);
      service.submitRequest(op, this);
    }
  }

  public int getCompletedCount() {
    return completedCount;
  }

  public int getTotalCount() {
    return totalCount;
  }

  @Override
  public void onItemLoaded(WSBase item, int requestId) {
    completedCount++;
    listener.onItemDone();
    // Using >= means a count that overshoots still ends the batch, and the listener hears
    // onAllDone once the last item reports.
    if (completedCount >= totalCount) {
      queue.clear();
      listener.onAllDone();
    }
    else {
      startNext();
    }
  }

  @Override
  public void onItemUpdated(WSBase item, int requestId) {
    completedCount++;
    listener.onItemFailed();
    // A failed item counts toward the total too, so the last one to end finishes the batch.
    if (completedCount >= totalCount) {
      queue.clear();
      listener.onAllDone();
    }
    else {
      startNext();
    }
  }

  @Override
  public void onServiceConnected() {

  }

  @Override
  public void onServiceDisconnected() {

  }

  @Override
  public void onImageLoaded(String url, WSImageView wsImageView) {
    // Image callbacks feed the same counters, with no item and request id 0.
    onItemLoaded(null, 0);
  }

  @Override
  public void onImageError(String url, WSImageView wsImageView) {
    // An image error is counted as a failed item.
    onItemUpdated(null, 0);
  }

  /**
   * Receives per-item success or failure, then one completion call for the whole batch.
   */
  public interface DownloadListener {
    public void onItemDone();
    public void onItemFailed();
    public void onAllDone();
  }
}
