/*
 * Keeps one BitmapCache per caller class, created on the first put for that class, so each class's
 * bitmaps, hits and misses stay apart. The single instance sizes new caches from the heap limit
 * divided by a slice count. getInstance with a slice changes that size and, by default, drops all
 * existing caches.
 */
package rnd.utilitylibrary.cache;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class CacheManager {

    private static final int DEFAULT_MEMORY_SLICE = 8;
    private Map<Class<?>, BitmapCache> cacheList = new HashMap<>();
    private int maxSize;

    private CacheManager() { setMaxSize(DEFAULT_MEMORY_SLICE); }

    public Bitmap getBitmap(Class<?> clazz, String key) {
        // Lookups for a class with no cache return null without creating one.
        return (cacheList.containsKey(clazz)) ? cacheList.get(clazz).get(key) : null ;
    }

    public void putBitmap(Class<?> clazz, String key, Bitmap bitmap) {
        if (!cacheList.containsKey(clazz)) cacheList.put(clazz, new BitmapCache(maxSize));
        cacheList.get(clazz).put(key, bitmap);
    }

    public boolean containsBitmap(Class<?> clazz, String key) {
        return (cacheList.get(clazz) != null && cacheList.get(clazz).get(key) != null);
    }

    public void clearCache(Class<?> clazz) {
        // Empties the class's cache but keeps it in the map with its original size; getInstance
        // with clearing removes caches outright.
        if (cacheList.get(clazz) != null) cacheList.get(clazz).clear();
    }

    public int getCacheMisses(Class<?> clazz) {
        return cacheList.get(clazz) != null ? cacheList.get(clazz).missCount() : 0;
    }

    public int getCacheHits(Class<?> clazz) {
        return cacheList.get(clazz) != null ? cacheList.get(clazz).hitCount() : 0;
    }

    // Each new cache gets the given fraction of the maximum heap size.
    private void setMaxSize(int memorySlice) {
        // For example, a 256 MiB heap (268435456) with slice 8 gives 33554432. A slice of 0 throws
        // ArithmeticException.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        maxSize = maxMemory / memorySlice;
    }

    public static CacheManager getInstance() {
        return CacheManagerHolder.INSTANCE;
    }

    public static CacheManager getInstance(int memorySlice) { return getInstance(memorySlice, true); }

    public static CacheManager getInstance(int memorySlice, boolean isClearExistingCache) {
        CacheManager object = CacheManagerHolder.INSTANCE;
        if (isClearExistingCache) object.cacheList.clear();
        object.setMaxSize(memorySlice);
        return object;
    }

    private static class CacheManagerHolder {
        private static final CacheManager INSTANCE = new CacheManager();
    }

}
