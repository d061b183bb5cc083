package rnd.utilitylibrary.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rnd.utilitylibrary.GraphicUtility;

/**
 * Loads images from URLs into ImageViews: from the memory cache at once, else downloaded and
 * decoded to about imageSize pixels on a background thread while the loading image shows.
 */
public class ImageFetcher {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);

    private final Context context;
    private final int imageSize;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The key each view waits for, so a row that is reused shows only its latest image. UI thread only.
    private final Map<ImageView, String> waitingViews = new WeakHashMap<ImageView, String>();
    private final Object pauseLock = new Object();
    private volatile ImageCache imageCache = new ImageCache(new ImageCache.ImageCacheParams(null, null));
    private int loadingImage;
    private boolean pauseWork;
    private volatile boolean exitTasksEarly;

    public ImageFetcher(Context context, int imageSize) {
        this.context = context.getApplicationContext();
        this.imageSize = imageSize;
    }

    public void setLoadingImage(int drawableResource) {
        loadingImage = drawableResource;
    }

    /**
     * Replaces the memory cache with one sized by cacheParams.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        imageCache = new ImageCache(cacheParams);
    }

    public void loadImage(Object data, ImageView imageView) {
        if (data == null) return;
        final String key = String.valueOf(data);
        BitmapDrawable cached = imageCache.get(key);
        if (cached != null) {
            waitingViews.remove(imageView);
            imageView.setImageDrawable(cached);
            return;
        }
        waitingViews.put(imageView, key);
        imageView.setImageResource(loadingImage);
        final WeakReference<ImageView> viewReference = new WeakReference<ImageView>(imageView);
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (pauseLock) {
                    while (pauseWork) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (exitTasksEarly) return;
                Bitmap bitmap = null;
                try {
                    bitmap = GraphicUtility.decodeBitmapSampledStream(context, key, imageSize, imageSize, false);
                } catch (IOException e) {
                    // A failed download leaves the loading image in place.
                }
                if (bitmap == null) return;
                final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                imageCache.put(key, drawable);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageView view = viewReference.get();
                        if (view != null && !exitTasksEarly && key.equals(waitingViews.get(view))) {
                            waitingViews.remove(view);
                            view.setImageDrawable(drawable);
                        }
                    }
                });
            }
        });
    }

    /**
     * Holds back downloads not yet started until called with false.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseLock) {
            this.pauseWork = pauseWork;
            if (!pauseWork) pauseLock.notifyAll();
        }
    }

    /**
     * While set, downloads not yet started are skipped and finished ones are not shown.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
    }

    public void flushCache() {
        // Only a memory cache is kept: there is nothing to write out.
    }

    public void closeCache() {
        // Only a memory cache is kept: there is nothing to close.
    }

    public BitmapDrawable getBitmapFromCache(String key) {
        return imageCache.get(key);
    }

    /**
     * Safe from any thread, also before addImageCache.
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        imageCache.put(key, new BitmapDrawable(context.getResources(), bitmap));
    }
}
