/*
 * sizeOf makes the LRU budget count bytes: a 100x100 ARGB_8888 bitmap weighs 40,000, and least
 * recently used entries go once maxSize is passed.
 */
package rnd.utilitylibrary.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by key, with maxSize in bytes.
 */
public class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    public void clear() {
        evictAll();
    }
}
