package com.elnebex.android.client.filebrowser;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.elnebex.android.client.logging.JottaLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Two-level cache of loaded images: decoded bitmaps in memory, and the downloaded image bytes in a
 * directory of the app's cache, one file per URL.
 */
public class ImageCache {

    private LruCache<String, Bitmap> memoryCache;
    private ImageCacheParams cacheParams;

    ImageCache(ImageCacheParams cacheParams) {
        this.cacheParams = cacheParams;
        // Sized in bytes, so each bitmap counts with its byte size.
        memoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        cacheParams.diskCacheDir.mkdirs();
    }

    Bitmap getBitmapFromMemCache(String url) {
        return memoryCache.get(url);
    }

    void addBitmapToMemCache(String url, Bitmap bitmap) {
        memoryCache.put(url, bitmap);
    }

    /**
     * The downloaded bytes of url, or null when they are not on disk.
     */
    File getDiskCacheFile(String url) {
        File file = new File(cacheParams.diskCacheDir, hashKeyForDisk(url));
        return file.exists() ? file : null;
    }

    void addToDiskCache(String url, byte[] data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(cacheParams.diskCacheDir, hashKeyForDisk(url)));
            out.write(data);
        } catch (IOException e) {
            JottaLog.ex(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    JottaLog.ex(e);
                }
            }
        }
    }

    /**
     * Empties both levels.
     */
    void clearCache() {
        memoryCache.evictAll();
        File[] files = cacheParams.diskCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Keeps the disk cache within its size: the oldest files go first.
     */
    void flush() {
        File[] files = cacheParams.diskCacheDir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Newest first.
                return f1.lastModified() > f2.lastModified() ? -1 : f1.lastModified() == f2.lastModified() ? 0 : 1;
            }
        });
        long size = 0;
        for (File file : files) {
            size += file.length();
            if (size > cacheParams.diskCacheSize) {
                file.delete();
            }
        }
    }

    /**
     * Flushes the disk cache and frees the memory one.
     */
    void close() {
        flush();
        memoryCache.evictAll();
    }

    /**
     * The file name of a URL in the disk cache: its hash, since a URL holds characters a file
     * name cannot.
     */
    private static String hashKeyForDisk(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new BigInteger(1, digest).toString(16);
        } catch (Exception e) {
            return String.valueOf(url.hashCode());
        }
    }

    public static class ImageCacheParams {
        private static final int DEFAULT_MEM_CACHE_SIZE = 5 * 1024 * 1024; // 5MB
        private static final long DEFAULT_DISK_CACHE_SIZE = 10 * 1024 * 1024; // 10MB

        int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        long diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
        File diskCacheDir;

        public ImageCacheParams(Context context, String diskCacheDirName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirName);
        }

        /**
         * Sets the memory cache to a share of the memory the app may use, e.g. 0.25f for a quarter.
         */
        public void setMemCacheSizePercent(Context context, float percent) {
            int memoryClassMb = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            memCacheSize = Math.round(percent * memoryClassMb * 1024 * 1024);
        }
    }
}
