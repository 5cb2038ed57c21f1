/*
 * Keeps one process-wide disk cache, built on DiskLruCache and held in a static field.
 * initializeDiskCache must succeed before anything else works; until then reads return null,
 * writes return false, lookups return false and getMaxSize returns 0. Each caller key is hashed
 * with SHA-1 into a valid cache key. Each entry holds a single value at index 0. Reads return the
 * whole value as a byte array, and writes stream the data from an InputStream.
 */
package jp.co.privonia.gnadsdk.internal.cache;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import com.jakewharton.disklrucache.DiskLruCache;

/**
 * disk cache request cache service
 * 
 */
public class GNSCacheService {

    private static final String TAG = "GNSCacheService";

    /**
     * Name of the subdirectory created under the app's cache directory.
     */
    static final String UNIQUE_CACHE_NAME = "privonia-cache";

    private static DiskLruCache sDiskLruCache;
    /**
     * DiskLruCache discards existing entries when it is opened with a different app version, so
     * changing this value empties the cache.
     */
    private static final int APP_VERSION = 1;
    /**
     * One value per entry, which is why every read and write uses index 0.
     */
    private static final int VALUE_COUNT = 1;
    private static final int DISK_CACHE_INDEX = 0;
    
    
    /**
     * Does nothing once the cache exists. It is not synchronized, so concurrent first calls can
     * each open the cache.
     */
    public static boolean initializeDiskCache(Context context) {
        if (sDiskLruCache == null) {
            File diskCacheDir = getDiskCacheDirectory(context);
            if (diskCacheDir == null) {
                return false;
            }
            // The limit is 2% of the volume's total size, kept between 30 MB and 100 MB. For
            // example, 16 GB gives about 327 MB, which is capped to 100 MB, and 1 GB gives about
            // 20 MB, which is raised to 30 MB.
            long size = GNSDeviceUtils.diskCacheSizeBytes(diskCacheDir);
            GNAdLogger.getInstance().debug_i(TAG, "diskCacheSizeBytes=" + size);

            try {
                sDiskLruCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT, size);
            } catch (final IOException e) {
                GNAdLogger.getInstance().debug_i(TAG, "Unable to create DiskLruCache. " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    public static void initialize(Context context) {
        initializeDiskCache(context);
    }
    
    /**
     * Any input, whatever its characters or length, becomes 40 lowercase hex characters, which fit
     * DiskLruCache's rules for keys.
     */
    public static String createValidDiskCacheKey(String key) {
        return GNSUtils.sha1(key);
    }

    public static File getDiskCacheDirectory(Context context) {
        File cache = context.getCacheDir();
        if (cache == null) {
            return null;
        }

        String cachePath = cache.getPath();
        GNAdLogger.getInstance().debug_i(TAG, "cachePath=" + cachePath);

        return new File(cachePath + File.separator + UNIQUE_CACHE_NAME);
    }
    
    /**
     * The snapshot is closed only to release its open streams, because only its existence is
     * needed. Any exception counts as not cached.
     */
    public static boolean containsKeyDiskCache(String key) {
        if (sDiskLruCache == null) {
            return false;
        }
        boolean result = false;
        try {
            DiskLruCache.Snapshot snapshot = sDiskLruCache.get(createValidDiskCacheKey(key));
            result = (snapshot != null);
            if (result) {
                snapshot.close();
            }
        } catch (Exception e) {
            // treated as not cached
        }

        return result;
    }

    /**
     * Builds the path of the entry's clean file, named hash plus ".0", the way DiskLruCache names
     * it. The file's existence is not checked, so callers should call containsKeyDiskCache first.
     */
    public static String getFilePathDiskCache(String key) {
        if (sDiskLruCache == null) {
            return null;
        }
        String dirPath = sDiskLruCache.getDirectory() + File.separator;
        String filePath = dirPath + createValidDiskCacheKey(key) + "." + DISK_CACHE_INDEX;// index=0 only

        return filePath;
    }

    public static byte[] getFromDiskCache(String key) {
        if (sDiskLruCache == null) {
            return null;
        }
        byte[] dataBytes = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = sDiskLruCache.get(createValidDiskCacheKey(key));
            if (snapshot == null) {
                return null;
            }
            final InputStream in = snapshot.getInputStream(DISK_CACHE_INDEX);
            if (in != null) {
                // The buffer is sized from the stored length, cast to int, and
                // GNSStreams.readStream fills it from the buffered stream.
                dataBytes = new byte[(int) snapshot.getLength(DISK_CACHE_INDEX)];

                final BufferedInputStream buffIn = new BufferedInputStream(in);
                try {
                    GNSStreams.readStream(buffIn, dataBytes);
                } finally {
                    GNSStreams.closeStream(buffIn);
                }
            }
        } catch (final Exception e) {
            GNAdLogger.getInstance().debug_e(TAG, "Unable to get from DiskLruCache. " + e.getMessage());
            dataBytes = null;
        } finally {
            // The snapshot is closed on every path, including the early return when the key is
            // missing.
            if (snapshot != null) {
                snapshot.close();
            }
        }
        // A read error returns null, never a partly filled array.
        return dataBytes;
    }

    public static boolean putToDiskCache(String key, byte[] data) {
        // Wraps the bytes in a stream so both overloads share the same write path.
        return putToDiskCache(key, new ByteArrayInputStream(data));
    }

    public static boolean putToDiskCache(String key, InputStream sourceInputStream) {
        if (sDiskLruCache == null) {
            return false;
        }

        boolean ret = false;
        
        GNAdLogger.getInstance().debug_i(TAG, "putToDiskCache createValidDiskCacheKey(key)="+createValidDiskCacheKey(key));
        
        DiskLruCache.Editor editor = null;
        BufferedOutputStream buffOut = null;
        try {
            // DiskLruCache returns null when the entry is already being edited, so a concurrent
            // write to the same key returns false.
            editor = sDiskLruCache.edit(createValidDiskCacheKey(key));
            if (editor == null) {
                return false;
            }
            final OutputStream out = editor.newOutputStream(DISK_CACHE_INDEX);
            
            buffOut = new BufferedOutputStream(out);
            
            // Order matters: the stream is flushed and closed, the journal is flushed, and then
            // commit publishes the entry. A failure at any step aborts the edit, so a partly
            // written value is never published.
            GNSStreams.copyContent(sourceInputStream, buffOut);
            buffOut.flush();
            buffOut.close();
            
            sDiskLruCache.flush();
            
            editor.commit();
            GNAdLogger.getInstance().debug_i(TAG, "putToDiskCache editor.commit()");
            ret = true;
            
        } catch (Exception e) {
            GNAdLogger.getInstance().debug_e(TAG, "Unable to put to DiskLruCache. " + e.getMessage());
            GNSStreams.closeStream(buffOut);
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException ie) {
                    // ignore
                }
            }
            return false;
        }
        GNAdLogger.getInstance().debug_i(TAG, "putToDiskCache ret="+ret);
        
        return ret;
    }
    
    /**
     * Returns 0 before initialization or after clearCache.
     */
    public static long getMaxSize() {
        long size = 0;
        if (sDiskLruCache != null) {
            size = sDiskLruCache.getMaxSize();
        }else {
            GNAdLogger.getInstance().debug_e(TAG, "getMaxSize sDiskLruCache is null");
        }
        return size;
    }
    
    @Deprecated
    public static void clearCache() {
        
        if(sDiskLruCache != null){
            try {
                // delete removes the cache directory's contents and closes the cache. The field is
                // then nulled, so calls fail until initializeDiskCache runs again. If delete
                // throws, the old instance stays in place.
                sDiskLruCache.delete();
                sDiskLruCache = null;
            } catch (IOException ex) {
                GNAdLogger.getInstance().debug_e(TAG, "clearCache ignore " + ex.getMessage());
            }
        }        
    }
    
    @Deprecated
    public static DiskLruCache  getDiskLruCache() {
        return sDiskLruCache;
    }
}
