package jp.co.privonia.gnadsdk.internal.cache;

import android.os.StatFs;

import java.io.File;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

public class GNSDeviceUtils {
    
    private static final String TAG = "GNSDeviceUtils";
    // Lower and upper bounds of the disk cache size in bytes
    private static final int MIN_DISK_CACHE_SIZE = 30 * 1024 * 1024;
    private static final int MAX_DISK_CACHE_SIZE = 100 * 1024 * 1024;

    /**
     * Get the disk cache size in bytes (2% of the disk, bounded by min/max).
     * @param cacheFile
     * @return size in bytes
     */
    public static long diskCacheSizeBytes(File cacheFile, long minMemCacheSize) {

        long size = minMemCacheSize;

        try {
            final StatFs stats = new StatFs(cacheFile.getAbsolutePath());

            // Uses total capacity of the volume (block count times block size), not free space.
            long availableBytes = (long) stats.getBlockCount() * stats.getBlockSize();

            GNAdLogger.getInstance().debug_i(TAG, "diskCache availableBytes=" + availableBytes);
            // Example: 16 GiB / 50 is about 328 MiB, clamped to 100 MiB; 1 GiB / 50 is about 20
            // MiB, raised to 30 MiB.
            size = availableBytes / 50; // 2%
        } catch (final IllegalArgumentException ignored) {
            GNAdLogger.getInstance().debug_e(TAG, "Unable to calculate 2% of available disk space, defaulting to minimum");
        }
        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

    /**
     * Get the disk cache size in bytes, falling back to the minimum size.
     * @param cacheFile
     * @return size in bytes
     */
    public static long diskCacheSizeBytes(File cacheFile) {
        return diskCacheSizeBytes(cacheFile, MIN_DISK_CACHE_SIZE);
    }
}
