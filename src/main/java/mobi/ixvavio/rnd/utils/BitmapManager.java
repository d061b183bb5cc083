/*
 * A single enum instance loads images by URL into ImageViews. It first checks a memory cache and
 * shows a hit at once. On a miss it shows a placeholder or progress bar and submits a download to
 * a pool of five threads. The download decodes the image, rounds its corners and caches it, then
 * posts the result to a Handler. That Handler applies it only if the view's latest URL in
 * imageViews still matches, so a reused view never gets an image it no longer wants. The Handler
 * binds to the calling thread's Looper and touches views, so loadBitmap and queueJob are called
 * from the main thread. imageViews holds its keys weakly, so views that are gone can be collected.
 */
package mobi.ixvavio.rnd.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.cache.BitmapCache;

public enum BitmapManager {
	INSTANCE;
	private BitmapCache cache;
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService pool;
	private Bitmap placeholder;
	private ProgressBar pbShoutout;

	BitmapManager() {
		// The cache gets an eighth of the maximum heap: a maxMemory of 67108864 gives a cacheSize
		// of 8388608.
		int maxMemory = (int)Runtime.getRuntime().maxMemory();
        int cacheSize = maxMemory / 8;
        cache = new BitmapCache(cacheSize);
		// At most five downloads run at once; further jobs wait in the pool's queue.
		pool = Executors.newFixedThreadPool(5);
	}

	public void setPlaceholder(Bitmap bmp) {
		placeholder = bmp;
	}

	/**
	 * Decodes twice. The first pass reads only the bounds, so inSampleSize can be computed from
	 * them. The second pass decodes the downsampled bitmap.
	 */
	public void setPlaceHolder(Resources res, int resId, int sampleWidth, int sampleHeight){
		final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = GraphicUtility.calculateInSampleSize(options, sampleWidth, sampleHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);

		setPlaceholder(bitmap);
	}

	 /**
	  * Returns null when there is no cache, no URL or no cached entry.
	  */
	 public Bitmap getBitmapFromCache(String url) {
	        if (cache != null && url != null) {
	        	return cache.get(url);
	        }
	        return null;
	    }

	 public void queueJob(final String url, final ImageView imageView) {
		// The progress bar of this request, kept for its own download.
		final ProgressBar progressBar = pbShoutout;
		/* Create handler in UI thread. */
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String tag = imageViews.get(imageView);
				// If the view was given another URL after this job was queued, the result is
				// dropped.
				if (tag != null && tag.equals(url)) {
					if (msg.obj != null) {
						imageView.setImageBitmap((Bitmap) msg.obj);
					} else {
						// A null result, meaning the download or decode failed, shows the
						// placeholder.
						imageView.setImageBitmap(placeholder);
					}
					if(progressBar!=null){
						progressBar.setVisibility(View.GONE);
					}
					imageView.setVisibility(View.VISIBLE);
				}
			}
		};
		/* Submit job to thread pool. */
		pool.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = downloadBitmap(url);
				/* Send bitmap to handler. */
				Message message = Message.obtain();
				message.obj = bmp;
				handler.sendMessage(message);
			}
		});
	}

	 public void loadBitmap(String url, ImageView imageView) {
		 	// The URL is recorded before the cache check, so a job still running for this view's
		 	// older URL finds a mismatch and is ignored.
		 	imageViews.put(imageView, url);
			Bitmap bitmap = getBitmapFromCache(url);
			if (bitmap != null) {
				if(pbShoutout!=null){
					pbShoutout.setVisibility(View.GONE);
				}
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
			} else {
				// This overload shows the placeholder while waiting; the other shows the row's
				// progress bar instead.
				imageView.setImageBitmap(placeholder);
				queueJob(url, imageView);
			}
		}

	 public void loadBitmap(String url, ImageView imageView, FrameLayout picLayout, int loadingBar) {
		 	imageViews.put(imageView, url);
		 	// pbShoutout hands this row's progress bar to queueJob, which keeps it for the download.
		 	pbShoutout = (ProgressBar) picLayout.findViewById(loadingBar);
			Bitmap bitmap = getBitmapFromCache(url);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				if(pbShoutout!=null){
					pbShoutout.setVisibility(View.GONE);
				}
			imageView.setVisibility(View.VISIBLE);
			} else {
				if(pbShoutout!=null){
					pbShoutout.setVisibility(View.VISIBLE);
				}
				queueJob(url, imageView);
			}
		}

	/**
	 * Returns null for undecodable data, a malformed URL or an I/O error, and the handler then
	 * shows the placeholder.
	 */
	private Bitmap downloadBitmap(String url) {
		try {
        URL newurl = new URL(url);
        InputStream in = (InputStream) newurl.getContent();
        Bitmap bitmapDownloaded = BitmapFactory.decodeStream(in);
        in.close();
        if (bitmapDownloaded == null) {
            return null;
        }
        bitmapDownloaded = Bitmap.createScaledBitmap(bitmapDownloaded, bitmapDownloaded.getWidth(), bitmapDownloaded.getHeight(), true);
        Bitmap bitmap = GraphicUtility.roundCorners(bitmapDownloaded);
        bitmapDownloaded.recycle();
		// The rounded bitmap is the one cached, so later cache hits are already rounded.
		cache.put(url, bitmap);
		return bitmap;
	} catch (MalformedURLException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
	return null;
	}

}
