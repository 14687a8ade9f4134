/*
 * Supplies the storage-type check and the recursive delete and copy helpers for a file-system API.
 * A file is "temporary" if its absolute path starts with the app's internal or external cache
 * directory path, and "persistent" otherwise. copyEntry creates each target file or directory
 * first, streams file bytes through copyFile, and recurses into children. Both recursive helpers
 * stop at the first failure and return false, leaving any work already done in place.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSystemBase extends ApiBase {
    static final String logTag = "Fenmero" + "_" + FileSystem.class.getSimpleName();

    static final class TYPE {
        static final int TEMPORARY = 0;
        static final int PERSISTENT = 1;
    }

    static class Error {
        static final int NOT_FOUND_ERR = 1;
        static final int SECURITY_ERR = 2;
        static final int INVALID_MODIFICATION_ERR = 9;
        static final int ENCODING_ERR = 8;
        static final int QUOTA_EXCEEDED_ERR = 11;
        static final int PATH_EXISTS_ERR = 12;
    }

    class TransferError {
    }

    public FileSystemBase(Context context) {
        super(context);
    }

    static String getStorageType(Context context, File file) {
        String path = file.getAbsolutePath();
        if (path.startsWith(context.getCacheDir().getAbsolutePath()))
            return "temporary";

        // getExternalCacheDir can return null when external storage is unavailable, so it is
        // checked before its path is compared.
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null && path.startsWith(externalCacheDir.getAbsolutePath()))
            return "temporary";

        return "persistent";
    }

    static boolean deleteRecursively(File node) {
        boolean node_exists = node.exists();
        if (!node_exists) {
            // A missing node counts as already deleted, so repeating a delete still returns true.
            return true;
        } else {
            if (node.isFile() || node.isDirectory()) {
                if (node.isDirectory()) {
                    // Children go first because File.delete fails on a non-empty directory; the
                    // parent is removed only after every child succeeds.
                    for (File child : node.listFiles()) {
                        if (!deleteRecursively(child)) return false;
                    }
                }
                return node.delete();
            }
        }
        // Something that exists but is neither a file nor a directory is reported as a failure.
        return false;
    }

    private static boolean copyFile(File source, File target) {
        boolean result = false;
        BufferedInputStream is = null;
        BufferedOutputStream os = null;

        try {
            is = new BufferedInputStream(new FileInputStream(source));
            os = new BufferedOutputStream(new FileOutputStream(target));

            byte[] bytes = new byte[4096];
            int count;
            while ((count = is.read(bytes)) != -1) {
                os.write(bytes, 0, count);
            }

            // Flushing before setting result ensures buffered bytes are written before success is
            // reported; any exception leaves result false.
            os.flush();
            result = true;
        } catch (Exception ignore) {
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {}
            }

            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {}
            }
        }

        return result;
    }

    static boolean copyEntry(File source, File parent, String name) {
        boolean result = false;

        File target = new File(parent, name);
        // An existing name under parent is refused without touching anything.
        if (target.exists())
            return false;

        if (source.isFile()) {
            boolean created = false;
            try {
                created = target.createNewFile();
            } catch (IOException ignore) {
            }
            if (!created)
                return false;

            result = copyFile(source, target);
        } else if (source.isDirectory()) {
            // Listing before mkdir means a directory copied into itself does not see, and recurse
            // into, its own new copy.
            File[] children = source.listFiles();
            result = target.mkdir();
            if (!result)
                return false;

            for (File file : children) {
                result = copyEntry(file, target, file.getName());
                if (!result)
                    return false;
            }
        }

        // A source that is neither a file nor a directory returns false, while an empty directory
        // returns the mkdir result.
        return result;
    }
}
