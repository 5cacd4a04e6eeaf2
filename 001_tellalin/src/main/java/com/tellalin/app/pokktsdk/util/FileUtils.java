/*
 * Builds and resolves paths for downloaded media. A path joins a cache root, a directory named
 * from the application id, and a file name of prefix, URL hash and extension, so one URL always
 * maps to one file. resolveUrl uses that mapping to prefer a local copy over the network URL.
 */
package com.tellalin.app.pokktsdk.util;

import android.content.Context;
import android.net.Uri;

import com.tellalin.app.pokktsdk.exceptions.TellalinException;
import com.tellalin.sdk.AdManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where the SDK keeps downloaded media: one directory per application id in the app's cache
 * directory (or its external cache directory), each file named by its URL.
 */
public final class FileUtils {

    public static void deleteFile(File file) {
        // A file that cannot be deleted now is scheduled for deletion when the JVM exits.
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    public static String getDirectoryName(String applicationId) {
        return "tellalin_" + applicationId;
    }

    /**
     * The prefix, the URL's MD5 and the extension of the URL's path.
     */
    public static String getFileName(String url, String prefix) {
        // A URL whose last path segment is clip.mp4 gives the prefix, an underscore, 32 hex digits
        // and .mp4; the query is not part of the segment, and a segment without a dot adds no
        // extension.
        String path = Uri.parse(url).getLastPathSegment();
        int dot = path != null ? path.lastIndexOf('.') : -1;
        return prefix + "_" + HashUtil.md5(url) + (dot >= 0 ? path.substring(dot) : "");
    }

    public static File getDirectory(Context context, String dirName, boolean external) {
        // Falls back to the internal cache when no external cache directory is available, and
        // creates the directory on first use.
        File root = external && context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File directory = new File(root, dirName);
        directory.mkdirs();
        return directory;
    }

    public static String getLocalPath(Context context, String url, String dirName, boolean external, String prefix) {
        return new File(getDirectory(context, dirName, external), getFileName(url, prefix)).getAbsolutePath();
    }

    public static List<String> getFileList(Context context, String dirName) {
        // Always lists the internal cache directory; a null listing gives an empty list that
        // callers may change.
        String[] names = getDirectory(context, dirName, false).list();
        return names != null ? new ArrayList<>(Arrays.asList(names)) : new ArrayList<String>();
    }

    /**
     * The downloaded file of the URL when it is on disk; else the URL itself, with the pattern (a
     * placeholder in it) replaced by the tracker parameter.
     */
    public static String resolveUrl(Context context, String url, String trackerParam, boolean external,
                                    String pattern) throws TellalinException {
        if (!StringUtils.isNotEmpty(url)) {
            throw new TellalinException("No url to resolve");
        }
        // The URL is trimmed before hashing, so a file named the same way from the trimmed URL is
        // found.
        File local = new File(getLocalPath(context, url.trim(), getDirectoryName(AdManager.getInstance().getApplicationId()),
                external, "TELLALIN"));
        if (local.exists()) {
            return local.getAbsolutePath();
        }
        if (StringUtils.isNotEmpty(pattern) && trackerParam != null) {
            return url.trim().replace(pattern, trackerParam);
        }
        return url.trim();
    }
}
