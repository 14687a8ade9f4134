/*
 * Static helpers for file paths and copies: trimming a path to its parent, copying an app asset or
 * a file to a destination, and deleting a file or directory tree now or at JVM exit. The copies
 * open an input and an output stream, move the bytes, and close both streams in finally blocks
 * whatever happens.
 */
package com.fenmero.app.utilities;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileUtility {
	private static final String logTag = "Fenmero_"
			+ FileUtility.class.getSimpleName();

	public static String getParentPath(String path) {
		return getPathBeforeLast(path, File.separatorChar);
	}

	/**
	 * Cuts at the last separator: "a/b/c.txt" gives "a/b", "/x" gives "", and a path with no
	 * separator comes back unchanged.
	 */
	public static String getPathBeforeLast(String path, char separator) {
		int index = TextUtils.lastIndexOf(path, separator);
		if (index >= 0 && index < path.length())
			return path.substring(0, index);
		return path;
	}

	/**
	 * Overwrites dest; IOExceptions from opening, reading or writing reach the caller, while those
	 * from closing are ignored.
	 */
	public static void copyAsset(Context context, String filename, File dest) throws IOException {
		AssetManager assetManager = context.getResources().getAssets();
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(assetManager.open(filename), 4096);
			out = new BufferedOutputStream(new FileOutputStream(dest), 4096);
			byte[] buffer = new byte[0x1000];  // 4kb
			int count;
			// read returns -1 only at the end of the asset, so the loop stops there and writes
			// exactly the number of bytes each read produced.
			while ((count = in.read(buffer, 0, buffer.length)) >= 0)
			{
				out.write(buffer, 0, count);
			}
		} finally {
			// out is closed first so that its buffer is flushed into dest.
			if (out != null) try { out.close(); } catch (IOException e) {}
			if (in != null) try { in.close(); } catch (IOException e) {}
		}

	}

    /**
     * Children are deleted before their directory because File.delete fails on a directory that
     * still holds entries. A missing path does nothing, and an entry that is neither a file nor a
     * directory is left alone.
     */
    public static void deleteRecursive(File fileOrDirectory, boolean onExit) {
        if (!fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child, onExit);
        } else if (!fileOrDirectory.isFile()) {
            return;
        }

        deleteFile(fileOrDirectory, onExit);
    }

    private static boolean deleteFile(File file, boolean onExit) {
        // deleteOnExit only registers the file, so true is returned without knowing whether the
        // later deletion will succeed.
        if (onExit) {
            file.deleteOnExit();
            return true;
        } else {
            return file.delete();
        }
    }

	public static boolean copyFile(File sourceFile, File destinationFile,
								   boolean overwrite) {
		boolean success = false;

		// An existing destination is left untouched when overwrite is false.
		if (!overwrite && destinationFile.exists()) {
			return false;
		}

		File destinationDirectory = destinationFile.getParentFile();
		if ((destinationDirectory != null) && !destinationDirectory.exists()) {
			destinationDirectory.mkdirs();
		}

		FileInputStream sourceStream = null;
		FileOutputStream destinationStream = null;
		try {
			sourceStream = new FileInputStream(sourceFile);
			destinationStream = new FileOutputStream(destinationFile);
			FileChannel sourceChannel = sourceStream.getChannel();
			FileChannel destinationChannel = destinationStream.getChannel();

			long transferredBytes = 0;
			// transferTo may move fewer bytes than requested, so the loop repeats from the current
			// position until the whole source size has been transferred.
			while (transferredBytes < sourceChannel.size()) {
				transferredBytes += sourceChannel.transferTo(
						transferredBytes, sourceChannel.size(),
						destinationChannel);
			}

			success = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (sourceStream != null) {
				try {
					sourceStream.close();
				} catch (IOException e) {}
			}
			if (destinationStream != null) {
				try {
					destinationStream.close();
				} catch (IOException e) {}
			}
		}

		// Any failure, including a missing source, deletes the destination if it exists, even one
		// that was there before the call, so no partial copy is left.
		if (!success) {
			if (destinationFile.exists()) {
				destinationFile.delete();
			}
		}

		return success;
	}
	
}
