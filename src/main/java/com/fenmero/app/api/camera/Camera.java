/*
 * Exposes camera, gallery and torch features as named methods. Each method takes a callback id and
 * JSON arguments, and answers through the inherited reply, sendEvent or sendEventWithResult calls.
 * getPicture turns the arguments into a validated RequestData, queues it and launches a capture or
 * pick activity. onActivityResult drains that queue and sends each request to handleCameraResult
 * or handlePickResult, which decode, orient, scale and compress the image and return either Base64
 * text or a file URI. Those handlers and saveToPhotoAlbum can copy bytes into the media store;
 * cleanup empties the temp directory, and light drives the torch through Camera2 or the legacy
 * camera held in CompanionObject.
 */
package com.fenmero.app.api.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.utilities.MediaUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps state between calls only in pendingRequests and the static torch camera; every other value
 * lives in a single call.
 */
public class Camera extends ApiBase {
    private static final String logTag = "Fenmero_" + Camera.class.getSimpleName();

    /**
     * onActivityResult handles a result only when it carries this code, so getPicture must launch
     * with the same value.
     */
    private static final int REQUEST_CODE_PICTURE = 61697;

    /**
     * Integer codes for the "sourceType" argument; validateOptions rejects any other value.
     */
    private class PictureSourceType {
        public static final int PHOTOLIBRARY = 0;
        public static final int CAMERA = 1;
        public static final int SAVEDPHOTOALBUM = 2;
    }

    /**
     * DATA_URL makes the handlers return Base64 image bytes; FILE_URI makes them return a URI
     * string.
     */
    private class DestinationType {
        public static final int DATA_URL = 0;
        public static final int FILE_URI = 1;
    }

    /**
     * Chooses both the Bitmap compress format and the MIME type and extension used when images are
     * written.
     */
    private class EncodingType {
        public static final int JPEG = 0;
        public static final int PNG = 1;
    }

    /**
     * Used only to pick the ACTION_PICK MIME filter in getPicture; the camera path ignores it.
     */
    private class MediaType {
        public static final int PICTURE = 0;
        public static final int VIDEO = 1;
        public static final int ALLMEDIA = 2;
    }

    private static class Error {
    }

    /**
     * Holds one getPicture call from its launch until its result arrives. targetWidth and
     * targetHeight stay null when not given, until validateOptions fills them in. imageUri holds
     * the capture output and is replaced by the result intent's data when that is present.
     */
    private class RequestData {
        String callbackId;
        int sourceType;
        int mediaType;
        int destinationType;
        int encodingType;
        int quality;
        Integer targetWidth;
        Integer targetHeight;
        boolean saveToPhotoAlbum;
        boolean correctOrientation;
        boolean resize;
        Uri imageUri;
    }

    /**
     * FIFO queue of requests waiting for an activity result; each result polls it until empty, so
     * every queued request receives that same result code and intent.
     */
    private LinkedList<RequestData> pendingRequests = new LinkedList<RequestData>();

    /**
     * Below API 23 the light method is registered with the CAMERA permission name in its string
     * array, because that path opens the legacy camera; from API 23 it uses CameraManager torch
     * mode and is registered without it.
     */
    public Camera(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT >= 23) {
            registerMethod("light", (callbackId, args) -> {return toggleLight(callbackId, args);});
        } else {
            registerMethodWithArgNames("light", (callbackId, args) -> {return toggleLight(callbackId, args);}, new String[] { android.Manifest.permission.CAMERA });
        }
        registerMethodWithArgNames("getPicture", (callbackId, args) -> {return getPicture(callbackId, args);}, new String[] { android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE});
        registerMethodWithArgNames("cleanup", (callbackId, args) -> {return cleanup(callbackId, args);}, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
        registerMethodWithArgNames("saveToPhotoAlbum", (callbackId, args) -> {return saveToPhotoAlbum(callbackId, args);}, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
        registerMethodWithArgNames("requestPermission", (callbackId, args) -> {return requestPermission(callbackId, args);}, new String[] { android.Manifest.permission.CAMERA });
    }

    /**
     * Returns one uniform factor that fits the image inside the target box, keeping aspect ratio;
     * it can exceed 1 and enlarge the image. Example: target 300x400 with a 1000x2000 image gives
     * 400/2000=0.2, and 1000*0.2=200 stays within 300, so 0.2 is kept. For a landscape target, a
     * 4000x3000 image gives 1024/4000=0.256, and 3000*0.256=768 fits under 1024.
     */
    private float calculateScale(int targetWidth, int targetHeight, int imgWidth, int imgHeight) {
        float scale;
        if (targetWidth < targetHeight) {
            if (imgWidth < imgHeight) {
                scale = (float)targetHeight / (float)imgHeight;
                if ((float)imgWidth * scale > (float)targetWidth) {
                    scale = (float)targetWidth / (float)imgWidth;
                }
            } else {
                // A portrait target with a landscape or square image is fitted by width only, with
                // no height check.
                scale = (float)targetWidth / (float)imgWidth;
            }
        } else if (imgWidth < imgHeight) {
            // A landscape or square target with a portrait image is fitted by height only.
            scale = (float)targetHeight / (float)imgHeight;
        } else {
            scale = (float)targetWidth / (float)imgWidth;
            if ((float)imgHeight * scale > (float)targetHeight) {
                scale = (float)targetHeight / (float)imgHeight;
            }
        }

        return scale;
    }

    /**
     * Recycles the input bitmap, so callers must use only the returned one. In this class it is
     * called only with 90, 180 or 270.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return bmp;
    }

    /**
     * Decodes in two passes: first bounds only, to size the sampling, then the pixels. Afterwards
     * it applies scale and rotation in one matrix. Returns null when the file is null or cannot be
     * decoded.
     */
    private Bitmap decodeScaledBitmap(File file, int targetWidth, int targetHeight, int degree) {
        if (file == null) {
            return null;
        }

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), option);

        // A non-positive target, such as the -1 default that validateOptions sets for FILE_URI, is
        // replaced by the file's full dimension from the bounds pass.
        if (targetWidth <= 0) {
            targetWidth = option.outWidth;
        }
        if (targetHeight <= 0) {
            targetHeight = option.outHeight;
        }

        // Downsample images larger than about 640,000 pixels while decoding
        int sampleSize = 1;
        // Example: 4000x3000 = 12,000,000 pixels; 12,000,000/640,000 = 18.75, sqrt is about 4.33,
        // and +1 then truncation gives 5. BitmapFactory rounds sample sizes down to a power of
        // two, so it decodes at 1/4 per side.
        if (option.outWidth * option.outHeight > 640 * 1000) {
            sampleSize = (int)(Math.sqrt((double)(option.outWidth * option.outHeight) / (640 * 1000.0)) + 1);
        }

        option.inJustDecodeBounds = false;
        option.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), option);
        if (bitmap == null) {
            return null;
        }

        // Scale
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();
        // For a quarter-turn the width and height are swapped before scaling, so the fit is
        // computed for the shape the image will have after rotation.
        if (degree == 90 || degree == 270) {
            imgWidth = bitmap.getHeight();
            imgHeight = bitmap.getWidth();
        }

        float scale = calculateScale(targetWidth, targetHeight, imgWidth, imgHeight);
        Bitmap resized = bitmap;
        // A new bitmap is created only when something changes; otherwise the decoded bitmap is
        // returned as is and not recycled.
        if (!(scale == 1.0f && degree == 0)) {
            Matrix matrix = new Matrix();
            // Scale is applied before rotation, matching the swapped dimensions used to compute
            // it.
            matrix.postScale(scale, scale);
            if (degree != 0) {
                matrix.postRotate(degree);
            }
            resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
        }

        return resized;
    }

    /**
     * Inserts a media-store row for the image and writes the bytes through its content URI. The
     * returned File is only the DCIM/Camera path built from the timestamp name; the bytes are
     * never written to it directly. The filePath argument is used only to read EXIF orientation
     * for JPEG input.
     */
    private File saveImageToGallery(byte[] bytes, String mimeType, String filePath) throws IOException {
        File cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!cameraDir.exists()) {
            cameraDir.mkdirs();
        }
        long dateTaken = System.currentTimeMillis();
        // The millisecond field in the name keeps two saves in the same second apart.
        String title = MediaUtility.formatDate(new Date(dateTaken), "yyyyMMdd_HHmmss_S");
        String fileName = title + (mimeType.equals("image/png") ? ".png" : ".jpg");
        File file = new File(cameraDir, fileName);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // From API 29 the media store refuses a path and takes RELATIVE_PATH instead (below).
        if (Build.VERSION.SDK_INT < 29) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.MediaColumns.SIZE, bytes.length);

        if (filePath != null && mimeType.equals("image/jpeg")) {
            int orientation = readExifOrientation(filePath);
            values.put(MediaStore.MediaColumns.ORIENTATION, orientation);
        }

        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "Camera");
            // The row stays pending, hidden from other apps, until the bytes are written; the
            // update below clears the flag.
            values.put(MediaStore.Images.Media.IS_PENDING, true);
        }

        Uri uri = null;
        if (Build.VERSION.SDK_INT >= 29) {
            uri = context.getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        } else {
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        writeBytesToUri(context.getContentResolver(), uri, bytes);
        if (Build.VERSION.SDK_INT >= 29) {
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, false);
            context.getContentResolver().update(uri, values, null, null);
        }

        return file;
    }

    /**
     * Resolves a content URI to a file path through the DATA column. Returns null when the query
     * gives no row, and the cursor is closed on every path.
     */
    private String getPathFromUri(Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                return path;
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The stream is closed in finally, so a failed write still releases the content resolver
     * stream before the IOException propagates.
     */
    private void writeBytesToUri(ContentResolver resolver, Uri uri, byte[] bytes) throws IOException {
        BufferedOutputStream fout = null;
        try {
            fout = new BufferedOutputStream(resolver.openOutputStream(uri));
            fout.write(bytes);
            fout.flush();
        } finally {
            if (fout != null) {
                fout.close();
            }
        }
    }

    /**
     * Handles picked images, and camera captures on API 28 and below (see onActivityResult). On
     * RESULT_OK it reads the file found from the URI. Only a recognised image with resize set is
     * decoded, re-encoded and possibly saved to the gallery; anything else is returned as the
     * original file's URI or raw bytes.
     */
    private void handlePickResult(RequestData data, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            sendEvent(data.callbackId, "no data.");
            return;
        }

        try {
            if (intent != null) {
                Uri imageUri = intent.getData();
                if (imageUri != null) {
                    data.imageUri = imageUri;
                }
            }
            // If getPathFromUri yields null, the File constructor throws and the outer catch sends
            // the exception message.
            File file = new File(getPathFromUri(data.imageUri));
            if (!file.exists()) {
                sendEvent(data.callbackId, "file not found.");
                return;
            }

            // Image detection relies only on the file name's extension; any other file skips
            // decoding and is returned unchanged.
            String extension = file.getName().toLowerCase();
            boolean isImage = extension.endsWith(".jpg")
                    || extension.endsWith(".png")
                    || extension.endsWith(".jpeg")
                    || extension.endsWith(".gif");

            byte[] imageBuffer = null;
            Object fileUri = null;
            if (isImage && data.resize) {
                int degree = 0;
                if (data.correctOrientation) {
                    degree = readExifOrientation(file.getPath());
                }
                Bitmap bitmap = decodeScaledBitmap(file, data.targetWidth, data.targetHeight, degree);

                // For camera captures the media-store entry made before launch is deleted once
                // decoded. This happens before the null check, so it is removed even when decoding
                // failed.
                if (data.sourceType == PictureSourceType.CAMERA) {
                    context.getContentResolver().delete(data.imageUri, null, null);
                }
                if (bitmap == null) {
                    sendEvent(data.callbackId, "resize error.");
                    return;
                }

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(data.encodingType == EncodingType.PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, data.quality, stream);
                imageBuffer = stream. toByteArray();
                bitmap.recycle();
                if (data.saveToPhotoAlbum) {
                    File imgFile = saveImageToGallery(imageBuffer, data.encodingType == EncodingType.PNG ? "image/png" : "image/jpeg", null);
                    fileUri = Uri.fromFile(imgFile).toString();
                }
            } else {
                fileUri = Uri.fromFile(file).toString();
            }

            // With DATA_URL the result is Base64 with no line breaks: the re-encoded bytes when
            // resized, otherwise the raw file contents.
            Object result = null;
            if (data.destinationType == DestinationType.DATA_URL) {
                if (imageBuffer == null) {
                    imageBuffer = readFileBytes(file.getAbsolutePath());
                }
                result = Base64.encodeToString(imageBuffer, Base64.NO_WRAP);
            } else {
                // fileUri is null only when the image was resized and not saved to the album, so
                // imageBuffer holds the encoded bytes written here.
                if (fileUri == null) {
                    long timeStamp = System.currentTimeMillis();
                    String title = MediaUtility.formatDate(new Date(timeStamp), "yyyyMMdd_HHmmss_S");
                    String fileName = title + (data.encodingType == EncodingType.PNG ? ".png" : ".jpg");
                    File dstFile = new File(MediaUtility.getTempDirectory(context), fileName);
                    writeBytesToFile(imageBuffer, dstFile.getAbsolutePath());
                    fileUri = Uri.fromFile(dstFile).toString();
                }
                result = fileUri;
            }
            sendEventWithResult(data.callbackId, result);
        } catch (Exception e) {
            sendEvent(data.callbackId, e.getMessage());
        }
    }

    /**
     * Overwrites any existing file at filePath and closes the stream even when the write fails.
     */
    private void writeBytesToFile(byte[] bytes, String filePath) throws IOException {
        BufferedOutputStream fout = null;
        try {
            fout = new BufferedOutputStream(new FileOutputStream(filePath));
            fout.write(bytes);
            fout.flush();
        } finally {
            if (fout != null) {
                fout.close();
            }
        }
    }

    /**
     * Rejects unknown enum codes, quality outside 0..100 and explicit non-positive target sizes.
     * It then fills in absent targets: -1 for FILE_URI and 1024 for DATA_URL. A -1 can therefore
     * come only from these defaults.
     */
    private boolean validateOptions(RequestData data) {
        if (data.sourceType != PictureSourceType.CAMERA
                && data.sourceType != PictureSourceType.PHOTOLIBRARY
                && data.sourceType != PictureSourceType.SAVEDPHOTOALBUM) {
            return false;
        }
        if (data.mediaType != MediaType.PICTURE
                && data.mediaType != MediaType.VIDEO
                && data.mediaType != MediaType.ALLMEDIA) {
            return false;
        }
        if (data.destinationType != DestinationType.DATA_URL
                && data.destinationType != DestinationType.FILE_URI) {
            return false;
        }
        if (data.encodingType != EncodingType.JPEG
                && data.encodingType != EncodingType.PNG) {
            return false;
        }
        if (data.quality < 0 || data.quality > 100) {
            return false;
        }
        if (data.targetWidth != null && data.targetWidth <= 0) {
            return false;
        }
        if (data.targetHeight != null && data.targetHeight <= 0) {
            return false;
        }
        if (data.targetWidth == null) {
            data.targetWidth = data.destinationType == DestinationType.FILE_URI ? -1 : 1024;
        }
        if (data.targetHeight == null) {
            data.targetHeight = data.destinationType == DestinationType.FILE_URI ? -1 : 1024;
        }

        return true;
    }

    /**
     * Deletes children depth first and stops at the first failure, so a partial tree can remain.
     * Returns false for a path that does not exist.
     */
    private boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            for (String child : file.list()) {
                if (!deleteRecursively(new File(file, child))) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * The result of deleteRecursively is ignored, so a missing or partly deleted temp directory
     * still gets a success reply. Only an exception produces an error event.
     */
    private boolean cleanup(String callbackId, JSONObject args) {
        try {
           deleteRecursively(new File(MediaUtility.getTempDirectory(context)));
           reply(callbackId);
        } catch (Exception e) {
            sendEvent(callbackId, e.getMessage());
        }
        return true;
    }

    /**
     * Handles camera captures on API 29 and above, where imageUri is the FileProvider URI made in
     * getPicture. It always applies EXIF rotation, sizes with its own rules rather than
     * calculateScale, and writes a temp copy before choosing what to return.
     */
    private void handleCameraResult(RequestData data, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            sendEvent(data.callbackId, "no data.");
            return;
        }

        try {
            if (intent != null) {
                Uri imageUri = intent.getData();
                if (imageUri != null) {
                    data.imageUri = imageUri;
                }
            }

            Bitmap bitmap = null;
            // A failed load only prints the trace and leaves bitmap null; the first use below then
            // throws and the outer catch reports it.
            try {
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), data.imageUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            InputStream inputStream = context.getContentResolver().openInputStream(data.imageUri);
            ExifInterface exif = new ExifInterface(inputStream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateBitmap(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateBitmap(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateBitmap(bitmap, 270);
                    break;
                default:
                    break;
            }

            int imgWidth = bitmap.getWidth();
            int imgHeight = bitmap.getHeight();
            // long arithmetic keeps products such as imgWidth * height from overflowing int for
            // large images.
            long width = 1024;
            long height = 1024;
            if (data.resize) {
                if (data.targetWidth > 0 && data.targetHeight > 0) {
                    // A portrait target fixes the height and derives the width: target 600x800
                    // with a 3000x4000 image gives height 800 and width 3000*800/4000=600. Equal
                    // targets are used exactly, even if that distorts the image, and a landscape
                    // target fixes the width and derives the height.
                    if (data.targetWidth <= data.targetHeight) {
                        if (data.targetWidth < data.targetHeight) {
                            height = data.targetHeight;
                            width = imgWidth * height / imgHeight;
                        } else {
                            height = data.targetHeight;
                            width = data.targetWidth;
                        }
                    } else {
                        width = data.targetWidth;
                        height = imgHeight * width / imgWidth;
                    }
                } else {
                    // Non-positive targets, such as the FILE_URI default of -1, fit the long side
                    // to 1024. For example, 4000x3000 becomes 1024x768, and a square image becomes
                    // 1024x1024.
                    if (imgWidth > imgHeight) {
                        height = imgHeight * width / imgWidth;
                    } else if (imgWidth < imgHeight) {
                        width = imgWidth * height / imgHeight;
                    }
                }
            } else {
                width = imgWidth;
                height = imgHeight;
            }

            // Filtering is off, so scaling uses nearest-neighbour sampling.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int)width, (int)height, false);
            if (bitmap == null) {
                sendEvent(data.callbackId, "resize error.");
                return;
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(data.encodingType == EncodingType.PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, data.quality, stream);
            byte[] imageBuffer = stream. toByteArray();
            bitmap.recycle();

            Object fileUri = null;
            if (data.saveToPhotoAlbum) {
                File imgFile = saveImageToGallery(imageBuffer, data.encodingType == EncodingType.PNG ? "image/png" : "image/jpeg", null);
                fileUri = Uri.fromFile(imgFile).toString();
            }

            // A temp copy is always written; DATA_URL deletes it after encoding, while FILE_URI
            // returns it unless a gallery URI was produced.
            long timeStamp = System.currentTimeMillis();
            String title = MediaUtility.formatDate(new Date(timeStamp), "yyyyMMdd_HHmmss_S");
            String fileName = title + (data.encodingType == EncodingType.PNG ? ".png" : ".jpg");
            File file = new File(MediaUtility.getTempDirectory(context), fileName);
            writeBytesToFile(imageBuffer, file.getAbsolutePath());

            Object result = null;
            if (data.destinationType == DestinationType.DATA_URL) {
                if (imageBuffer == null) {
                    imageBuffer = readFileBytes(file.getAbsolutePath());
                }
                result = Base64.encodeToString(imageBuffer, Base64.NO_WRAP);
                deleteRecursively(file);
            } else {
                if (fileUri == null) {
                    fileUri = Uri.fromFile(file).toString();
                }
                result = fileUri;
            }
            sendEventWithResult(data.callbackId, result);
        } catch (Exception e) {
            sendEvent(data.callbackId, e.getMessage());
        }
    }

    /**
     * Reads the options with defaults: camera source, picture media, DATA_URL, JPEG, quality 50,
     * correctOrientation and resize on, album saving off. Returns false only for invalid options;
     * launch failures are reported by event and still return true.
     */
    private boolean getPicture(String callbackId, JSONObject args) {
        RequestData data = new RequestData();
        data.callbackId = callbackId;
        data.sourceType = args.optInt("sourceType", PictureSourceType.CAMERA);
        data.mediaType = args.optInt("mediaType", MediaType.PICTURE);
        data.destinationType = args.optInt("destinationType", DestinationType.DATA_URL);
        data.encodingType = args.optInt("encodingType", EncodingType.JPEG);
        data.quality = args.optInt("quality", 50);
        // getInt throws when the key is absent or not numeric; swallowing that leaves the field
        // null so validateOptions can apply its default.
        try {
            data.targetWidth = args.getInt("targetWidth");
        } catch (JSONException e1) {
        }
        try {
            data.targetHeight = args.getInt("targetHeight");
        } catch (JSONException e2) {
        }
        data.saveToPhotoAlbum = args.optBoolean("saveToPhotoAlbum", false);
        data.correctOrientation = args.optBoolean("correctOrientation", true);
        data.resize = args.optBoolean("resize", true);

        if (!validateOptions(data)) {
            sendEvent(callbackId, "invalid parameters");
            return false;
        }

        try {
            Intent intent = new Intent();
            if (data.sourceType == PictureSourceType.CAMERA) {
                // On API 29 and above the capture target is a temp JPEG in the app's external
                // Pictures directory, shared through the FileProvider whose authority is the
                // package name plus ".provider". Older versions get a URI from
                // MediaUtility.insertImage.
                if (Build.VERSION.SDK_INT > 28) {
                    String fileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date()) + "_";
                    File file = File.createTempFile(fileName, ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                    data.imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, data.imageUri);
                } else {
                    data.imageUri = MediaUtility.insertImage(context, "getpictrue_");
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, data.imageUri);
                }
            } else {
                intent.setAction(Intent.ACTION_PICK);
                intent.setType(data.mediaType == MediaType.VIDEO ? "video/*"
                        : (data.mediaType == MediaType.ALLMEDIA ? "image/* video/*" : "image/*"));
            }
            // The request is queued before launching so it is already in the queue when
            // onActivityResult runs.
            pendingRequests.offer(data);
            startActivityForResult(intent, REQUEST_CODE_PICTURE);
        } catch (Exception e) {
            sendEvent(callbackId, e.getMessage());
        }

        return true;
    }

    /**
     * Reads "enable" and falls back to false, which turns the torch off, when the key is missing
     * or not boolean. Error events carry code 0 for a failure and code 2 when the first camera
     * reports no flash.
     */
    private boolean toggleLight(String callbackId, JSONObject args) {
        boolean state = false;
        try {
            state = args.getBoolean("enable");
        } catch (Exception e) {
        }
        if (Build.VERSION.SDK_INT < 23) {
            if (state) {
                // The legacy camera held in CompanionObject shows the torch is already on, so a
                // second enable does nothing and just replies.
                android.hardware.Camera camera = (android.hardware.Camera) CompanionObject.camera;
                if (camera == null) {
                    camera = android.hardware.Camera.open();
                    try {
                        // A throwaway SurfaceTexture gives the preview a target, and the preview
                        // is started before torch mode is set.
                        camera.setPreviewTexture(new SurfaceTexture(0));
                    } catch (IOException e) {
                        camera.release();
                        HashMap<String, Object> errorMap = new HashMap<String, Object>();
                        errorMap.put("code", 0);
                        sendEvent(callbackId, errorMap);
                        return true;
                    }
                    // The open camera is kept so a later disable can switch off the flash, stop
                    // the preview and release it.
                    CompanionObject.camera = camera;
                    camera.startPreview();
                    android.hardware.Camera.Parameters parameter = camera.getParameters();
                    parameter.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameter);
                }
            } else {
                if (CompanionObject.camera != null) {
                    android.hardware.Camera camera = (android.hardware.Camera) CompanionObject.camera;
                    android.hardware.Camera.Parameters parameter = camera.getParameters();
                    parameter.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameter);
                    camera.stopPreview();
                    camera.release();
                    CompanionObject.camera = null;
                }
            }
            reply(callbackId);
            return true;
        } else {
            try {
                CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (manager != null) {
                    String[] cameraIdList = manager.getCameraIdList();
                    // Only the first listed camera is used; an empty list throws here and is
                    // reported as code 0.
                    String cameraId = cameraIdList[0];
                    CameraCharacteristics cameraInfo = manager.getCameraCharacteristics(cameraId);
                    if (cameraInfo.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                        manager.setTorchMode(cameraId, state);
                        reply(callbackId);
                    } else {
                        HashMap<String, Object> errorMap = new HashMap<String, Object>();
                        errorMap.put("code", 2);
                        sendEvent(callbackId, errorMap);
                    }

                } else {
                    HashMap<String, Object> errorMap = new HashMap<String, Object>();
                    errorMap.put("code", 0);
                    sendEvent(callbackId, errorMap);
                }
            } catch (Exception e) {
                HashMap<String, Object> errorMap = new HashMap<String, Object>();
                errorMap.put("code", 0);
                sendEvent(callbackId, errorMap);
            }
        }

        return true;
    }

    /**
     * Does nothing beyond replying; it is registered with the CAMERA permission name in its string
     * array.
     */
    private boolean requestPermission(String callbackId, JSONObject args) {
        reply(callbackId);
        return true;
    }

    /**
     * Static holder, so the legacy torch camera outlives any single Camera instance until light is
     * disabled.
     */
    private static class CompanionObject {
        static Object camera;
    }

    private boolean saveToPhotoAlbum(String callbackId, JSONObject args) {
        try {
            String data = args.optString("data", "");
            boolean isFileId = data.startsWith("file://");
            byte[] bytes = null;
            String mimeType = "image/jpeg";
            if (isFileId) {
                if (!isWhitelisted(data, "fenmero.camera.savetophotoalbum")) {
                    sendEvent(callbackId, "WHITELIST_BLOCKED");
                    return false;
                }

                data = data.substring(7);
                bytes = readFileBytes(data);
                mimeType = data.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
            } else {
                bytes = Base64.decode(data, Base64.DEFAULT);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // outMimeType is null when the bytes are not a decodable image; saveImageToGallery
                // then throws on mimeType.equals and the error message is sent.
                mimeType = options.outMimeType;
            }
            saveImageToGallery(bytes, mimeType, isFileId ? data : null);
            reply(callbackId);
        } catch (Exception e) {
            sendEvent(callbackId, e.getMessage());
        }

        return true;
    }

    /**
     * Maps EXIF orientation to clockwise degrees. Missing tags, mirrored orientations and any read
     * failure all give 0.
     */
    private int readExifOrientation(String imagePath) {
        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degree = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degree = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degree = 270;
            }
        } catch (Exception e) {
        }
        return degree;
    }

    /**
     * Reads the whole file in 4096-byte chunks until read returns end of stream.
     */
    private byte[] readFileBytes(String filePath) throws IOException {
        BufferedInputStream reader = null;
        ByteArrayOutputStream writer = null;
        try {
            reader = new BufferedInputStream(new FileInputStream(filePath));
            writer = new ByteArrayOutputStream();

            byte[] buff = new byte[4096];
            int len;
            while ((len = reader.read(buff, 0, buff.length)) > 0) {
                writer.write(buff, 0, len);
            }
            return writer.toByteArray();
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every pending request is answered with this one result, including requests launched
        // earlier that are still queued; each goes to the camera handler only on API 29 and above,
        // matching the FileProvider URI set in getPicture.
        if (requestCode == REQUEST_CODE_PICTURE) {
            while (true) {
                RequestData data = pendingRequests.poll();
                if (data == null) {
                    break;
                }
                if (Build.VERSION.SDK_INT > 28 && data.sourceType == PictureSourceType.CAMERA) {
                    handleCameraResult(data, resultCode, intent);
                } else {
                    handlePickResult(data, resultCode, intent);
                }
            }
        }
    }
}
