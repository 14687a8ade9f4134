/*
 * Converts between local files, app-specific URIs and URL strings, and pulls paths and query
 * parameters out of android.net.Uri values. toAppUri relies on getRelativePath to find which app
 * storage directory holds a file. getNormalizedUriPath relies on normalizePath to resolve dot
 * segments. The query helpers wrap Uri methods so that a null or opaque URI gives null instead of
 * an exception.
 */
package com.fenmero.app.utilities;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtility {

    /**
     * Four app directories are tried in order: internal files, external files, internal cache,
     * then external cache. The first one that contains the file sets the scheme, and the rest of
     * the path becomes the URI path. A file outside all four, or a null file, gives null.
     */
    public static Uri toAppUri(Context context, File file) {
        if (null == file) {
            return null;
        }
        String path = getRelativePath(context.getFilesDir(), file);
        if (null != path) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("app-file");
            builder.authority("");
            builder.path(path);
            return builder.build();
        }
        path = getRelativePath(context.getExternalFilesDir(null), file);
        if (null != path) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("app-ext-file");
            builder.authority("");
            builder.path(path);
            return builder.build();
        }
        path = getRelativePath(context.getCacheDir(), file);
        if (null != path) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("app-cache");
            builder.authority("");
            builder.path(path);
            return builder.build();
        }
        path = getRelativePath(context.getExternalCacheDir(), file);
        if (null != path) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("app-ext-cache");
            builder.authority("");
            builder.path(path);
            return builder.build();
        }
        return null;
    }

    /**
     * Compares plain string prefixes of absolute paths: base "/data/app/files" and file
     * "/data/app/files/a/b.txt" give "/a/b.txt", and a file equal to the base gives "".
     */
    public static String getRelativePath(File baseDir, File file) {
        if (null == baseDir || null == file) {
            return null;
        }
        String basePath = baseDir.getAbsolutePath();
        String filePath = file.getAbsolutePath();
        if (filePath.startsWith(basePath)) {
            return filePath.substring(basePath.length());
        }
        return null;
    }

    public static String getNormalizedUriPath(Uri uri) {
        StringBuilder sb = new StringBuilder();
        if (null != uri) {
            String host = uri.getHost();
            String path = uri.getPath();
            if (!TextUtils.isEmpty(host)) {
                sb.append(host);
            }
            if (!TextUtils.isEmpty(path)) {
                sb.append(path);
            }
        }

        return normalizePath(sb.toString());
    }

    public static String getQueryParameter(Uri uri, String key) {
        if (uri != null) {
            try {
                // Uri.getQueryParameter throws UnsupportedOperationException for opaque URIs such
                // as "mailto:x"; that case returns null, like a missing key.
                return uri.getQueryParameter(key);
            } catch (UnsupportedOperationException e) {
            }
        }

        return null;
    }

    public static String normalizePath(String url) {
        URI uri = null;
        try {
            // Text that is not valid URI syntax makes URI.create throw; uri then stays null and
            // the result is "".
            uri = URI.create(url).normalize();
        } catch (IllegalArgumentException e) {
        }

        List<String> ret = new ArrayList<String>();
        if (uri != null) {
            List<String> parts = Uri.parse(uri.getPath()).getPathSegments();
            for (String segment : parts) {
                // normalize keeps ".." segments that would climb above the start of a relative
                // path, so "../x" stays "../x"; dropping them here gives "x", and the joined
                // result never contains a ".." segment.
                if (!"..".equals(segment)) {
                    ret.add(segment);
                }
            }
        }

        // Segments are joined without a leading or trailing slash, so "/a/b/" gives "a/b".
        return TextUtils.join("/", ret);
    }

    /**
     * A null value, or one whose parsed form has no path (such as an opaque URI), gives "" rather
     * than null.
     */
    public static String parsePath(String value) {
        String path = null;
        Uri uri = null;
        if (null != value) {
            uri = Uri.parse(value);
        }
        if (null != uri) {
            path = uri.getPath();
        }
        if (null == path) {
            path = "";
        }
        return path;
    }


    public static List<String> getQueryParameters(Uri uri, String key) {
        if (uri != null) {
            try {
                return uri.getQueryParameters(key);
            } catch (UnsupportedOperationException e) {
            }
        }

        return null;
    }

    public static Set<String> getQueryParameterNames(Uri uri) {
        if (uri != null) {
            try {
                return uri.getQueryParameterNames();
            } catch (UnsupportedOperationException e) {
            }
        }

        return null;
    }

    /**
     * Case is ignored, so "HTTPS" counts; null or any other scheme gives false.
     */
    public static boolean isHttpScheme(String scheme) {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Works on the encoded query, so kept pairs keep their original escaping, and keyToRemove is
     * compared with the key as it is written there. For example, "a=1&b=2&a" with key "a" becomes
     * "b=2". A URI without a query comes back unchanged.
     */
    public static Uri removeQueryParameter(Uri uri, String keyToRemove) {
        if (uri != null) {
            Uri.Builder builder = uri.buildUpon();
            String q = uri.getEncodedQuery();
            if (q != null) {
                Pattern p = Pattern.compile("([^?=&]+)(=([^&]*))?");
                Matcher m = p.matcher(q);
                Vector<String> keptQueries = new Vector<String>();
                while (m.find()) {
                    // Group 1 is the key and group 3 the value, if any; a pair is dropped when its
                    // key equals keyToRemove.
                    if ((1 == m.groupCount() || 3 == m.groupCount()) && m.group(1).equals(keyToRemove)) {
                        continue;
                    }
                    keptQueries.add(m.group(0));
                }

                String newQuery = TextUtils.join("&", keptQueries);
                builder.encodedQuery(newQuery);
                uri = builder.build();
            }
        }

        return uri;
    }

    public static boolean isHttpUri(Uri uri) {
        boolean result = false;
        if(uri != null) {
            result = isHttpScheme(uri.getScheme());
        }
        return result;
    }

    public static boolean isHttpUrl(String url) {
        boolean result = false;
        if(null != url) {
            result = isHttpUri(Uri.parse(url));
        }
        return result;
    }

    /**
     * True when the URL names its own scheme, as in "https://a/b" or "file:///x"; a relative
     * reference such as "page.html" or "../x" gives false. Null gives false.
     */
    public static boolean isAbsoluteUrl(String url) {
        return null != url && Uri.parse(url).isAbsolute();
    }

    /**
     * Turns a path given by web contents into a local file path: a "file://" prefix is removed,
     * so "file:///data/x.txt" gives "/data/x.txt", and any other value, such as a plain path, is
     * returned unchanged. Null gives null.
     */
    public static String toLocalPath(String url) {
        if (null != url && url.startsWith("file://")) {
            return url.substring("file://".length());
        }
        return url;
    }

}
