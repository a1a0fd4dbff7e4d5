package com.tapfortap.sdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

/**
 * This class handles requesting, caching, initializing, and purging of the ad assets from the cache
 * directory on the Android phone.
 */
class DiskCache {

    // The tag to use for logging.
    private static final String TAG = DiskCache.class.getName();

    // The root directory for the cache.
    private static File rootDirectory;

    // The maximum cache size, in bytes.
    private static long cacheSize;

    // Whether the cache directory is available and creatable.
    private static boolean hasCacheDir = true;

    // The size of the cache, in bytes.
    private static long size = 0;

    /**
     * Initialize the cache, creating a directory as necessary.
     */
    static void initialize(File rootDir, long cacheSizeInBytes) {

        // If no cache directory exists, do nothing.
        if (rootDir == null) {
            // Once this is false, get() returns null for every URL.
            hasCacheDir = false;
            return;
        }

        // Create cache directory if it doesn't exist.
        rootDirectory = rootDir;
        // cacheSize is set only when a directory is given. Otherwise it keeps its default of 0.
        cacheSize = cacheSizeInBytes;

        // Check if we have access to the cache directory
        if (!rootDirectory.exists()) {
            // If we cannot create the directory, then disable caching
            if (!rootDirectory.mkdirs()) {
                TapForTapLog.e(TAG, "Unable to create cache dir "
                        + rootDirectory.getAbsolutePath());
                hasCacheDir = false;
                return;
            }
        }

        // listFiles() returns null when the path is not a readable directory. prune() sorts that
        // result directly, so caching is turned off here.
        if (rootDirectory.listFiles() == null) {
            // If we cannot access the directory, then disable caching
            TapForTapLog.e(TAG, "Unable to access cache dir "
                    + rootDirectory.getAbsolutePath());
            hasCacheDir = false;
            return;
        }

        // Compute size of everything in the cache directory. If we've exceeded the cache size,
        // purge the contents to get below the size limit.
        for (File file : rootDirectory.listFiles()) {
            // This adds to the static total that prune() reduces as it deletes files.
            size += file.length();
        }

        // Prune the cache in case we've reduced the cache size since last initialization
        prune(0);
    }

    /**
     * Return the cache file for the given URL.
     */
    private static File getFileForUrl(String url) {
        // Remove all illegal file-name characters: / \ : * ? < > | "
        return new File(rootDirectory, url.replaceAll("[\\\\/:\"*?<>|]+", ""));
    }

    /**
     * Return a string representation of the resource, given its URL.  If the ad exists on the
     * device's local file system, return the absolute path to the file. Otherwise, grab the
     * resource from the network and return its path.
     *
     * @param url The URL.
     * @return A string containing the absolute path of the file on the file system
     */
    static String get(String url) throws IOException {

        // If no cache directory is present, then do nothing.
        if (!hasCacheDir) {
            // Callers get null instead of a path whenever caching is disabled.
            return null;
        }

        // If the ad already exists has been downloaded to this file system, fetch it.
        // Otherwise, fetch it from the network and cache it.
        File file = getFileForUrl(url);

        // The file name comes only from the URL, so a hit needs no network. Touching lastModified
        // below is what makes prune() treat this file as recently used.
        if (file.exists()) {
            TapForTapLog.d(TAG, "Got file from DiskCache. Filename: "
                    + file.getName() + ", Directory: " + file.getPath());
            // Update the file modification timestamp if used
            file.setLastModified(System.currentTimeMillis());

            return file.getAbsolutePath();
        } else {
            // A miss downloads on the calling thread, and any IOException from the network reaches
            // the caller.
            return fetch(url);
        }
    }

    /**
     * Fetch the resource from the specified URL over the network, put it in the cache, and return
     * the representation of its local path on the file system.
     *
     * @param url The URL of the resource to fetch and store.
     * @return A string representation of the local file path on the file system.
     */
    private static String fetch(String url) throws IOException {

        // Create an HttpURLConnection to fetch the specified URL.
        TapForTapLog.d(TAG, "Fetching ad from url: " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoInput(true);
        connection.connect();
        // For HTTP error statuses this throws an IOException, so no file is written.
        InputStream input = connection.getInputStream();

        // Store the resource in the disk cache, and return the local path.
        put(url, input);
        // The path is derived from the same URL as in put(), so it names the file just written.
        return getFileForUrl(url).getAbsolutePath();
    }

    /**
     * Store the given stream's contents in the disk cache, then prune the cache if needed.
     *
     * @param url The URL of the resource being stored.
     * @param in  The input stream containing the network stream.
     */
    private static void put(String url, InputStream in) throws IOException {

        // FileOutputStream truncates an existing file of the same name.
        File destFile = getFileForUrl(url);
        BufferedInputStream bufIn = new BufferedInputStream(in, 8192);
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destFile));

        // Store the resource. A download that breaks off leaves no partial file to be taken for a
        // hit.
        long size;
        try {
            size = Utils.copyStream(bufIn, out);
        } catch (IOException e) {
            destFile.delete();
            throw e;
        }

        // If we've reached the limit, purge some data off the device so we can store the new ad.
        prune(size);
        DiskCache.size += size;
    }

    /**
     * Prune the disk cache by deleting least recently accessed files until the size of the cache is
     * no more than its max capacity. Nothing is deleted if the cache plus the new item still fits.
     *
     * @param sizeOfItem The size of the item being stored.
     */
    private static void prune(long sizeOfItem) {

        // The comparison is strict, so a total exactly equal to the limit still prunes. For
        // example, a limit of 1000, a size of 600 and an item of 400 make 1000, which is not below
        // 1000.
        if (size + sizeOfItem < cacheSize) {
            return;
        }

        // Sort the files from least recently used to most recently used.
        File[] files = rootDirectory.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                // Only the sign of the difference is used, so the oldest lastModified sorts first.
                double result = (file1.lastModified() - file2.lastModified());
                if (result < 0) {
                    return -1;
                } else if (result > 0) {
                    return 1;
                }
                return 0;
            }
        });

        // Delete the least recently used files until the cache is within its size limit.
        for (File file : files) {
            // This stops once the total, with the new item, is no more than the limit. For
            // example, with a limit of 1000, a size of 1300 and an oldest file of 400, that file is
            // deleted and 900 <= 1000 stops the loop.
            if (size + sizeOfItem <= cacheSize) {
                break;
            }
            long deletedSize = file.length();
            // The total shrinks only on a successful delete. A failed delete moves on to the next
            // file.
            if (file.delete()) {
                size -= deletedSize;
            }
        }
    }
}
