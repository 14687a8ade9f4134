/*
 * Registers a new image or video entry in the shared MediaStore and returns the content URI the
 * resolver gives for it. Both inserts name the entry from a prefix and the current time. They
 * point its data column at a file of that name in a "temp" folder under the app's external cache
 * directory, which getTempDirectory creates on demand.
 */
package com.fenmero.app.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MediaUtility {

	public static Uri insertImage(Context context, String prefix) {
		long now = System.currentTimeMillis();
		// The title is the local time as yyyyMMdd_HHmmss, so two calls in the same second get the
		// same title and file name.
		String title = formatDate(new Date(now), "yyyyMMdd_HHmmss");
		String filename = prefix + title + ".jpg";
		File file = new File(getTempDirectory(context), filename);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, title);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME,
				filename);
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, now);
		// The size is recorded only when the file already exists; otherwise the entry carries no
		// size.
		if (file.exists()) {
			values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
		}

		// ContentResolver.insert may return null when the provider gives no row, and that null is
		// passed on to the caller.
		return context
				.getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	public static Uri insertVideo(Context context, String prefix) {
		long now = System.currentTimeMillis();
		String title = formatDate(new Date(now), "yyyyMMdd_HHmmss");
		String filename = prefix + title + ".mp4";
		File file = new File(getTempDirectory(context), filename);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.VideoColumns.TITLE, title);
		values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, filename);
		values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, now);
		if (file.exists()) {
			values.put(MediaStore.Video.VideoColumns.SIZE, file.length());
		}

		return context
				.getContentResolver()
				.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}

	public static String getTempDirectory(Context context) {
		File tempDirectory = new File(context.getExternalCacheDir(), "temp");

		if (!tempDirectory.exists()) {
			// When the folder cannot be created, an empty string is returned instead of a path.
			if (!tempDirectory.mkdirs()) {
				return "";
			}
		}

		return tempDirectory.getPath();
	}

	public static String formatDate(Date date, String format) {
		// A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe, and
		// Locale.US keeps the digits in ASCII.
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
		return formatter.format(date);
	}

}
