package rnd.utilitylibrary.cache;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * ImageFetcher's memory cache of decoded images by key, sized in bytes. There is no disk cache.
 */
public class ImageCache extends LruCache<String, BitmapDrawable> {

    public ImageCache(ImageCacheParams cacheParams) {
        super(cacheParams.memCacheSize);
    }

    @Override
    protected int sizeOf(String key, BitmapDrawable drawable) {
        return drawable.getBitmap().getByteCount();
    }

    public static class ImageCacheParams {
        private int memCacheSize = 5 * 1024 * 1024;

        /**
         * The context and the directory name would serve a disk cache, which is not kept.
         */
        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
        }

        /**
         * Sizes the memory cache as this fraction of the heap's maximum: 0.15f gives 15%.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
        }
    }
}
