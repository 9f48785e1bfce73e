/*
 * Downloads thumbnail images for a range of rows in a file list, keeps them in a two-level memory
 * cache, and asks the list adapter to redraw as each one arrives. loadImage replaces any running
 * pool with a new one and queues a DownloadThumbTask for each image-capable file in the range that
 * has no bitmap in the hard cache. Each task posts a form request, rescales the returned image and
 * stores it. The hard cache is an access-ordered map that spills its least recently used bitmaps
 * into a soft-reference map, and getDrawable reads both levels. The cache capacity, display
 * density and soft cache are static, so every instance shares the values set by the latest
 * constructor.
 */
package com.ixnonix.app.thumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.BaseAdapter;

import com.ixnonix.app.adapter.BrowserAdapter;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.https.SslClient;
import com.ixnonix.app.https.TrustedDomainHostnameVerifier;
import com.ixnonix.app.types.FileInfo;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ThumbLoader {
  private static int hardcacheCapacity;
  private static float density = 1;
  /**
   * Second cache level, holding bitmaps evicted from the hard cache. They are held softly so the
   * garbage collector may reclaim them, and the map is static, so every instance shares it.
   */
  private static final ConcurrentHashMap<String, SoftReference<Bitmap>> bitmapCache_soft = new ConcurrentHashMap<String, SoftReference<Bitmap>>(hardcacheCapacity/2);
  BaseAdapter adapter = null;
  private List<FileInfo> list;
  private ExecutorService executor = null;
  // Access-ordered LRU cache; evicted entries are moved to the soft cache
  private final HashMap<String, Bitmap> bitmapCache_hard = new LinkedHashMap<String, Bitmap>(hardcacheCapacity / 2, 0.75f, true) {  
    private static final long serialVersionUID = 8319607342681814591L;
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
        // Runs after each put. Once the map holds more than hardcacheCapacity entries, the least
        // recently accessed bitmap moves into the soft cache and is dropped here. For example,
        // with capacity 20 the 21st put spills the oldest entry.
        if (size() > hardcacheCapacity) {  
            bitmapCache_soft.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));  
            return true;  
        } else  
            return false;  
    }  
  };
  
  /**
   * Stores the adapter to refresh and the list to read. The cachesize and density arguments
   * overwrite the shared static values.
   */
  public ThumbLoader(BrowserAdapter browserAdapter, List<FileInfo> list, Context context, int cachesize, float density) {
    this.adapter = browserAdapter;
    this.list = list;
    hardcacheCapacity = cachesize;
    this.density = density;
  }
  
  public void clearCache() {  
    bitmapCache_hard.clear();  
    bitmapCache_soft.clear();  
  }  
  
  public Bitmap getDrawable(String path) {
    return getBitmapFromCache(path);
  }     
  
  private void addBitmapToCache(String path, Bitmap bitmap) {  
    if (bitmap != null) {  
      synchronized (bitmapCache_hard) {  
        bitmapCache_hard.put(path, bitmap);  
        }  
      }  
  }  
  
  /**
   * Looks in the hard cache first, under its lock, then in the soft cache. A soft entry whose
   * bitmap was collected is removed, and null means the caller has nothing to draw yet. A soft hit
   * is returned without being moved back into the hard cache.
   */
  private Bitmap getBitmapFromCache(String path) {
    synchronized (bitmapCache_hard) {  
      final Bitmap bitmap = bitmapCache_hard.get(path);  
      if (bitmap != null) {
        // Re-inserting the entry puts it at the most recently used end, so it is the last to be
        // evicted.
        bitmapCache_hard.remove(path);
        bitmapCache_hard.put(path, bitmap);
        return bitmap; 
      }  
    } 

    SoftReference<Bitmap> bitmapReference = bitmapCache_soft.get(path);  
    if (bitmapReference != null) {  
      final Bitmap bitmap = bitmapReference.get();  
      if (bitmap != null)
        return bitmap;  
      else 
        bitmapCache_soft.remove(path);
    }  
    return null;  
  } 

  /**
   * Shutting down the previous pool interrupts its pending downloads, so only the latest range is
   * fetched. The pool gets one thread per position: first 3 and last 10 give eight threads. A
   * range with last below first makes newFixedThreadPool throw, and the catch prints that
   * exception.
   */
  public void loadImage(int first, int last, String storage, String token, String parentserver) {
    try {
      if (executor != null) {
        executor.shutdownNow();
        executor = null;
      }
      executor = Executors.newFixedThreadPool(last - first + 1);
      for (int pos = first; pos <= last; pos++) {
        if (pos >= list.size()) break;
        if (!list.get(pos).isFolder() && list.get(pos).allowThumbnails()) { 
          // Read under the lock that the downloads write under: a read reorders the hard cache.
          synchronized (bitmapCache_hard) {
          // The cache key is the path and name joined with no separator. The soft cache is not
          // checked here, so a thumbnail held only softly is downloaded again.
          if (bitmapCache_hard.containsKey(list.get(pos).getPath() + list.get(pos).getName())) {
            if (bitmapCache_hard.get(list.get(pos).getPath() + list.get(pos).getName()) == null) {
              Thread tr = new Thread(new DownloadThumbTask(storage, pos, token, parentserver, list.get(pos).getPath() + list.get(pos).getName()));
              tr.setPriority(Thread.MIN_PRIORITY);
              executor.execute(tr);        
            }
          } else {
            Thread tr = new Thread(new DownloadThumbTask(storage, pos, token, parentserver, list.get(pos).getPath() + list.get(pos).getName()));
            tr.setPriority(Thread.MIN_PRIORITY);
            executor.execute(tr);
          }
          }
        }
      } 
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  private class DownloadThumbTask implements Runnable {
    String url = null;
    List<Param> params;
    String path;
    /**
     * Builds the request's form fields once. The url is the storage endpoint, and path is both a
     * form field and the cache key.
     */
    public DownloadThumbTask(String url, int pos, String token, String parentserver, String path) {
      this.url = url;
      this.path = path;
      params = new ArrayList<Param>();
      params.add(new Param("Task", "GetThumbnail"));
      params.add(new Param("Token", token));
      params.add(new Param("FileserverName", parentserver));
      params.add(new Param("Path", path));
    }
    @Override
    public void run() {
      // A failed download yields null, which addBitmapToCache ignores, but the adapter is still
      // notified.
      addBitmapToCache(path, downloadThumb(url, params));
      threadHandler.sendEmptyMessage(0);
    }
    
    /**
     * The handler is created along with the task, on the thread that called loadImage, which
     * therefore needs a Looper. The message is handled on that thread, so the adapter refresh runs
     * there rather than on a pool thread.
     */
    private Handler threadHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        adapter.notifyDataSetChanged();
      }
    };

  }

  /**
   * Registers urlStorage with TrustedDomainHostnameVerifier, then posts params to it as a UTF-8
   * form. Only a 200 response with a body yields a bitmap; any other status, a missing body or any
   * exception aborts the request and returns null. A body that does not decode leads rescaleBitmap
   * to throw on the null bitmap, which lands in the same catch.
   */
  private static Bitmap downloadThumb(String urlStorage, List<Param> params) {
    Bitmap bitmap = null;
    HttpClient httpclient = SslClient.getNewHttpClient();
    TrustedDomainHostnameVerifier.getInstance().add(urlStorage);
    HttpPost httppost = new HttpPost(urlStorage);
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    try {
      for (Param p: params) {
        nameValuePairs.add(new BasicNameValuePair(p.getKey(), p.getValue()));
      }
      httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
      HttpResponse response = httpclient.execute(httppost);
      if (response.getStatusLine().getStatusCode() == 200) {
        final HttpEntity entity = response.getEntity();
        if (entity != null) {
          InputStream inputStream = null;
          Bitmap scaledBitmap;
          try {
            inputStream = entity.getContent();
            inputStream = new FlushedInputStream(inputStream);
            final Bitmap originalBitmap = BitmapFactory.decodeStream(inputStream);
            scaledBitmap = rescaleBitmap(originalBitmap, 32);
          } finally {
            if (inputStream != null) {
              inputStream.close();
            }
            entity.consumeContent();
          }
          bitmap = scaledBitmap;
        }
      } 
    } catch (IOException e) {
      httppost.abort();
    } catch (IllegalStateException e) {
      httppost.abort();
    } catch (Exception e) {
      httppost.abort();
    }
    return bitmap;
  }

  // Works around streams whose skip() returns 0 before the end is reached
  static class FlushedInputStream extends FilterInputStream {
    public FlushedInputStream(InputStream inputStream) {
      super(inputStream);
    }
    @Override
    public long skip(long n) throws IOException {
      // Loops until n bytes are skipped. When the wrapped stream skips nothing, one byte is read
      // to force progress, and end of stream stops the loop. For example, with n = 10, in.skip
      // returns 4 and then 0, the read counts as 1, and the loop continues from 5.
      long totalBytesSkipped = 0L;
      while (totalBytesSkipped < n) {
        long bytesSkipped = in.skip(n - totalBytesSkipped);
              if (bytesSkipped == 0L) {
                int b = read();
                if (b < 0) {
                  break;  
                } else {
                  bytesSkipped = 1;
                }
              }
              totalBytesSkipped += bytesSkipped;
      }
      return totalBytesSkipped;
    }
}
  
  /**
   * Fits the longer side to max, scales the other side in proportion with integer division, then
   * multiplies both by density. For example, 640x480 with max 32 gives 32x24, and at density 1.5
   * the matrix scale is 0.075, so the result is about 48x36. A 100x30 image gives 32x9, because
   * 960/100 truncates.
   */
  private static Bitmap rescaleBitmap(Bitmap bm, int max) {
    int width = bm.getWidth();
    int height = bm.getHeight();
    if (width > height) {
      width = max;
      height = height * max / bm.getWidth();
    } else if (width < height) {
      height = max;
      width = width * max / bm.getHeight();
    } else {
      width = max;
      height = max;
    }
    float scaleWidth = ((float) width) / bm.getWidth();
    float scaleHeight = ((float) height) / bm.getHeight();
    // create a matrix for the manipulation
    Matrix matrix = new Matrix();
    // resize the bitmap
    matrix.postScale(density*scaleWidth, density*scaleHeight);
    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
    // Any density below 1 is tagged low, exactly 1 medium, and anything above 1 high.
    if (density < 1.0f) resizedBitmap.setDensity(DisplayMetrics.DENSITY_LOW);
    else if (density == 1.0f) resizedBitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
    else resizedBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
    return resizedBitmap;
  }  
  
}
