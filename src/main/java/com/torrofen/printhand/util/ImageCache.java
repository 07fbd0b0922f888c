/*
 * Caches bitmaps on two levels: a bounded in-memory cache sized by bitmap bytes, and a disk cache
 * keyed by the MD5 hex of each key, which stores compressed images (JPEG at quality 75 by
 * default). Reads try memory first, then disk, and writes go to both. All disk work is guarded by
 * lock, and the initializing flag makes disk reads wait until initDiskCache has run. clearCache
 * empties memory, then deletes and reopens the disk cache while holding the lock.
 */
package com.torrofen.printhand.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import cache.BoundedCache;
import logging.ErrorLogger;

public class ImageCache {

    private static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    private BoundedCache<String, Bitmap> memoryCache;
    private DiskCache diskCache;
    private CacheConfig cacheConfig;
    private final Object lock = new Object();
    /**
     * Starts true, so disk reads block until initDiskCache runs; with initOnCreate false,
     * something else must call it, or readers wait.
     */
    private boolean initializing = true;

    public static class CacheConfig {

        /**
         * 10 MiB, or 10,485,760 bytes. Usable space on the volume must exceed this before the disk
         * cache opens.
         */
        public int diskCacheSize = 1024 * 1024 * 10;
        public File diskCacheDir;
        public int memCacheSize;
        public Bitmap.CompressFormat compressFormat = ImageCache.compressFormat;
        public int compressQuality = 75;
        public boolean memCacheEnabled = true;
        public boolean diskCacheEnabled = true;
        public boolean clearOnStart = false;
        public boolean initOnCreate = true;

        /**
         * Puts the disk cache in an "images" folder under the external cache dir and sizes memory
         * at 10% of the memory class.
         */
        public CacheConfig(Context context) {
            setDiskCache(context, new File(context.getExternalCacheDir(), "images"));
        }

        public void setMemCacheSizePercent(Context context, float percent) {
            if (percent < 0.05f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be " + "between 0.05 and 0.8 (inclusive)");
            }
            // Example: a 64 MB memory class at 0.10 gives round(0.1 × 64 × 1048576) = 6,710,886
            // bytes.
            memCacheSize = Math.round(percent * getMemoryClass(context) * 1024 * 1024);
        }

        private static int getMemoryClass(Context context) {
            return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        }

        private void setDiskCache(Context context, File diskCacheDir) {
            setMemCacheSizePercent(context, 0.10f);
            this.diskCacheDir = diskCacheDir;
        }
    }

    /**
     * setRetainInstance(true) keeps this fragment's instance across configuration changes.
     */
    public static class RetainFragment extends Fragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

    public ImageCache(Context context) {
        initCache(new CacheConfig(context));
    }

    private static String toHex(byte[] bytes){
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking maps negative bytes to 0..255, and the padding keeps two characters per
            // byte, so a 16-byte MD5 digest gives 32 hex characters.
            int val = bytes[i] & 0xff;
            String str = Integer.toHexString(val);
            if (str.length() == 1) {
                buff.append('0');
            }
            buff.append(str);
        }
        return buff.toString();
    }

    public static int getBitmapSize(Bitmap bitmap) {
        // Pixel buffer size in bytes; for example, a 100×100 ARGB_8888 bitmap has 400 row bytes ×
        // 100 rows = 40,000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public static long getFreeSpace(File path) {
        return path.getUsableSpace();
    }

    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            ErrorLogger.log(e);
            // The fallback key is the decimal hashCode, which can be negative and so start with
            // '-'.
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private void initCache(CacheConfig cacheConfig) {
        this.cacheConfig = cacheConfig;
        if (cacheConfig.memCacheEnabled) {
            // The limit is in bytes because entrySize reports each bitmap's byte count, not 1 per
            // entry.
            memoryCache = new BoundedCache<String, Bitmap>(cacheConfig.memCacheSize) {
                @Override
                protected int entrySize(String key, Bitmap value) {
                    return getBitmapSize(value);
                }
            };
        }
        if (cacheConfig.initOnCreate) {
            initDiskCache();
        }
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }

        // An existing memory entry for the key is kept, not replaced by the new bitmap.
        if (memoryCache != null && memoryCache.get(key) == null) {
            memoryCache.put(key, bitmap);
        }

        synchronized (lock) {
            if (diskCache != null) {
                String diskKey = hashKeyForDisk(key);
                OutputStream out = null;
                try {
                    // An existing disk entry is left as it is and only its stream is closed; a new
                    // one is written to slot 0, the single value per entry that initDiskCache
                    // opens with.
                    DiskCache.Snapshot snapshot = diskCache.get(diskKey);
                    if (snapshot == null) {
                        final DiskCache.Editor editor = diskCache.edit(diskKey);
                        if (editor != null) {
                            out = editor.newOutputStream(0);
                            bitmap.compress(cacheConfig.compressFormat, cacheConfig.compressQuality, out);
                            editor.commit();
                            out.close();
                        }
                    } else {
                        snapshot.getInputStream(0).close();
                    }
                } catch (IOException e) {
                    ErrorLogger.log(e);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        }
    }

    /**
     * Only a live disk cache is deleted and reopened; a null or closed one leaves the disk side as
     * it is. initDiskCache lowers initializing again before the lock is released.
     */
    public void clearCache() {
        if (memoryCache != null) {
            memoryCache.clear();
        }

        synchronized (lock) {
            if (diskCache != null && !diskCache.isClosed()) {
                initializing = true;
                try {
                    diskCache.delete();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                diskCache = null;
                initDiskCache();
            }
        }
    }

    public Bitmap getBitmap(String key) {
        Bitmap bitmap = getBitmapFromMemory(key);
        if (bitmap != null) {
            return bitmap;
        }

        return loadBitmapFromDisk(key);
    }

    /**
     * Uses the same hashed key as addBitmapToCache. It returns null when the entry is missing,
     * when there is no disk cache, or on an IO error or out-of-memory error, and the decoded
     * bitmap is not put into the memory cache.
     */
    public Bitmap loadBitmapFromDisk(String key) {
        String diskKey = hashKeyForDisk(key);

        synchronized (lock) {
            // wait until the disk cache has been set up
            while (initializing) {
                try {
                    // wait releases the lock until initDiskCache calls notifyAll; after an
                    // interrupt, it keeps waiting while the flag is still set.
                    lock.wait();
                } catch (InterruptedException e) {
                	ErrorLogger.log(e);
                }
            }

            if (diskCache != null) {
                InputStream stream = null;
                try {
                    final DiskCache.Snapshot snapshot = diskCache.get(diskKey);
                    if (snapshot != null) {
                        stream = snapshot.getInputStream(0);
                    }

                    if (stream == null) {
                        return null;
                    }
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);

                    return bitmap;
                } catch (IOException e) {
                	ErrorLogger.log(e);
                } catch (OutOfMemoryError e) {
                	ErrorLogger.log(e);
                } finally {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException e) {
                    	ErrorLogger.log(e);
                    }
                }

                return null;
            }
        }

        return null;
    }

    public Bitmap getBitmapFromMemory(String key) {
        return memoryCache != null ? memoryCache.get(key) : null;
    }

    /**
     * Opens a cache only when none is live. It needs disk caching enabled, a directory, and more
     * usable space than diskCacheSize; otherwise diskCache stays null and disk reads and writes
     * are skipped. A failed open clears diskCacheDir, so later calls do not try again.
     */
    public void initDiskCache() {
        synchronized (lock) {
            if (diskCache == null || diskCache.isClosed()) {
                File diskCacheDir = cacheConfig.diskCacheDir;
                if (cacheConfig.diskCacheEnabled && diskCacheDir != null) {
                    if (!diskCacheDir.exists()) {
                        diskCacheDir.mkdirs();
                    }
                    if (getFreeSpace(diskCacheDir) > cacheConfig.diskCacheSize) {
                        try {
                            diskCache = DiskCache.open(diskCacheDir, 1, 1, cacheConfig.diskCacheSize);
                        } catch (IOException e) {
                        	ErrorLogger.log(e);
                            cacheConfig.diskCacheDir = null;
                        }
                    }
                }
            }
            // Cleared and signalled on every path, including when nothing was opened, so readers
            // waiting in loadBitmapFromDisk are released.
            initializing = false;
            lock.notifyAll();
        }
    }
}
