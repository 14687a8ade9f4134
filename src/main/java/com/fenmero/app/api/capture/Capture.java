/*
 * Exposes four capture methods (audio, image, video, and image with an overlay) to ApiBase. Each
 * launches an activity with its own request code and records a pending RequestData under the
 * method name. onActivityResult maps the code back to that name, takes the pending entry, and
 * answers the callback id in one of two ways. A success is a description of the captured file:
 * fullPath, name, lastModifiedDate in seconds, MIME type and size. A failure is an error map with
 * a code and a message. pendingRequests is shared state guarded by locking on the map, so at most
 * one request per method can be pending.
 */
package com.fenmero.app.api.capture;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.utilities.MediaUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class Capture extends ApiBase {
    private static final String logTag = "Fenmero_" + Capture.class.getSimpleName();

    /**
     * Keyed by method name, with at most one entry per method. registerRequest adds an entry;
     * takeRequest in onActivityResult or removeRequest after a failed launch clears it. Different
     * methods can be pending at the same time.
     */
    private final HashMap<String, RequestData> pendingRequests = new HashMap<>();

    public Capture(Context context) {
        super(context);
        // Each registration binds a method name to its handler and passes ApiBase the Android
        // permissions listed for it.
        registerMethodWithArgNames("captureAudio",        (callbackId, args) -> Capture.this.captureAudio(callbackId, args),        new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE });
        registerMethodWithArgNames("captureVideo",        (callbackId, args) -> Capture.this.captureVideo(callbackId, args),        new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE });
        registerMethodWithArgNames("captureImage",        (callbackId, args) -> Capture.this.captureImage(callbackId, args),        new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE });
        registerMethodWithArgNames("captureWithOverlay",  (callbackId, args) -> Capture.this.captureWithOverlay(callbackId, args),  new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE });
    }

    /**
     * Values of the "CaptureMethod" extra returned by the overlay activity. Only the three OVERLAY
     * values are acted on in handleCaptureResult; UNDEFINED, CANCELLED or any other value sends
     * nothing.
     */
    public class CaptureType {
        public static final int UNDEFINED = -1;
        public static final int CANCELLED = 0;
        public static final int OVERLAY_LIBRARY = 1;
        public static final int OVERLAY_URL = 2;
        public static final int OVERLAY_BASE64 = 3;
    }

    /**
     * The codes used in this class are 0 INTERNAL_ERR, 1 APPLICATION_BUSY, 3 NO_MEDIA_FILES, 20
     * NOT_SUPPORTED and -1 UNKNOWN_ERROR.
     */
    private HashMap<String, Object> createError(int errorCode, String message) {
        HashMap<String, Object> error = new HashMap<>();
        error.put("code", errorCode);
        error.put("message", message);
        return error;
    }

    /**
     * outputUri is null for audio and overlay requests. For image and video it is the EXTRA_OUTPUT
     * target, and it is the fallback when the result intent carries no data uri.
     */
    private class RequestData {
        String callbackId;
        Uri outputUri;

        private RequestData(String callbackId, Uri outputUri) {
            this.callbackId = callbackId;
            this.outputUri = outputUri;
        }
    }

    public static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
    /**
     * Used above API 28: streams the returned content into a new file in MediaUtility's temp
     * directory. It then answers with a one-element list describing that file. The file name is
     * the timestamp, plus ".jpg" for images and ".mp4" for video; audio gets no extension.
     */
    private void copyUriToMediaFile(Uri uri, String callbackId, String methodName) {
        // A stream that cannot be opened, or a read or write failure, ends in the catch below and
        // is reported as NO_MEDIA_FILES.
        try (InputStream input = context.getApplicationContext().getContentResolver().openInputStream(uri);) {
            long time = System.currentTimeMillis();
            String timestamp = MediaUtility.formatDate(new Date(time), "yyyyMMdd_HHmmss_S");
            String fileName = timestamp;
            switch (methodName) {
                case "captureAudio":
                    break;
                case "captureImage":
                    fileName = timestamp + ".jpg";
                    break;
                case "captureVideo":
                    fileName = timestamp + ".mp4";
                    break;
            }
            File file = new File(MediaUtility.getTempDirectory(context), fileName);
            // false opens the file for overwrite rather than append, so a leftover file with the
            // same name is replaced.
            try (FileOutputStream output = new FileOutputStream(file, false)) {
                int n;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

                // read returns -1 at end of stream. Only the first n bytes are written because the
                // last chunk is usually shorter than the 4096-byte buffer.
                while ((n = input.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                }
            }

            ArrayList<Object> result = new ArrayList<>();

            HashMap<String, Object> item = new HashMap<>();
            item.put("fullPath", "file://" + file.getAbsolutePath());
            item.put("name", file.getName());
            // Converts milliseconds to whole seconds by truncation; for example, 12,500 ms becomes
            // 12.5 and then 12.
            item.put("lastModifiedDate", (int) (file.lastModified() / 1e3f));
            item.put("type", getMimeType(file.getAbsolutePath()));
            item.put("size", file.length());

            result.add(item);

            sendEventWithResult(callbackId, result);
        } catch (IOException e) {
            sendEvent(callbackId, createError(3, "NO_MEDIA_FILES"));
        }
    }

    /**
     * Interprets the overlay activity's result from its "CaptureMethod" and "CaptureJSON" extras.
     * OVERLAY_LIBRARY replies with no payload. OVERLAY_URL treats the string as a file path and
     * sends a single map, not a list. OVERLAY_BASE64 sends the string unchanged.
     */
    private void handleCaptureResult(String callbackId, android.content.Intent data) {
        Bundle extras = data.getExtras();
        int type = extras.getInt("CaptureMethod");
        String resultData = extras.getString("CaptureJSON");

        try {
            switch (type) {
                case CaptureType.OVERLAY_LIBRARY: {
                    reply(callbackId);
                    break;
                }
                case CaptureType.OVERLAY_URL: {
                    File file = new File(resultData);
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("fullPath", "file://" + resultData);
                    params.put("name", file.getName());
                    params.put("lastModifiedDate", (int) (file.lastModified() / 1e3f));
                    params.put("type", getMimeType(resultData));
                    params.put("size", file.length());
                    sendEventWithResult(callbackId, params);
                    break;
                }
                case CaptureType.OVERLAY_BASE64: {
                    sendEventWithResult(callbackId, resultData);
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception raised inside the switch is reported as UNKNOWN_ERROR.
            sendEvent(callbackId, createError(-1, "UNKNOWN_ERROR"));
        }
    }

    /**
     * The check and the put run under one lock, so two calls for the same method cannot both
     * register. On a conflict the new caller gets APPLICATION_BUSY and the existing request stays
     * in place.
     */
    private boolean registerRequest(String methodName, RequestData requestData) {
        synchronized (pendingRequests) {
            if (pendingRequests.containsKey(methodName)) {
                sendEvent(requestData.callbackId, createError(1, "APPLICATION_BUSY"));
                return false;
            }

            pendingRequests.put(methodName, requestData);
            return true;
        }
    }

    private void removeRequest(String methodName) {
        synchronized (pendingRequests) {
            pendingRequests.remove(methodName);
        }
    }

    /**
     * remove returns the stored entry or null and clears it in the same step, so each pending
     * request is answered at most once.
     */
    private RequestData takeRequest(String methodName) {
        synchronized (pendingRequests) {
            return pendingRequests.remove(methodName);
        }
    }

    /**
     * The answer arrives later through onActivityResult, or has already been sent to the callback.
     */
    private boolean captureAudio(String callbackId, JSONObject args) {
        // With no output uri, a result is found only if the returned intent carries a data uri.
        if (registerRequest("captureAudio", new RequestData(callbackId, null))) {
            try {
                android.content.Intent intent = new android.content.Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                // Request code 0 must match the audio case in onActivityResult.
                startActivityForResult(intent, 0);

                return true;
            } catch (Exception e) {
                // The entry is dropped so a failed launch does not leave the method marked busy.
                removeRequest("captureAudio");
                sendEvent(callbackId, createError(20, "NOT_SUPPORTED"));

                return true;
            }

        }

        sendEvent(callbackId, createError(1, "APPLICATION_BUSY"));
        return true;
    }

    private boolean captureImage(String callbackId, JSONObject args) {
        RequestData requestData;
        // Up to API 28, MediaUtility inserts a media entry and its uri is the output target. Above
        // that, a temp JPEG in the app's Pictures directory is shared through the FileProvider
        // authority packageName + ".provider", replacing the uri from createOutputUri.
        if (android.os.Build.VERSION.SDK_INT <= 28) {
            requestData = new RequestData(callbackId, MediaUtility.insertImage(context,""));
        } else {
            requestData = new RequestData(callbackId, createOutputUri("captureImage"));
            try {
                // createTempFile inserts generated characters between this prefix and ".jpg", so
                // calls within the same second still get distinct files.
                String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
                File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File image = File.createTempFile(imageFileName, ".jpg", storageDir);
                requestData.outputUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", image);
            } catch (Exception e) {
                // This failure happens before registerRequest, so there is no pending entry to
                // remove.
                sendEvent(callbackId, createError(0, "INTERNAL_ERR"));
                return true;
            }
        }
        if (registerRequest("captureImage", requestData)) {
            try {
                android.content.Intent intent = new android.content.Intent();

                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, requestData.outputUri);

                // Request code 1 must match the image case in onActivityResult.
                startActivityForResult(intent, 1);

                return true;
            } catch (Exception e) {
                removeRequest("captureImage");
                sendEvent(callbackId, createError(20, "NOT_SUPPORTED"));

                return true;
            }

        }

        sendEvent(callbackId, createError(1, "APPLICATION_BUSY"));
        return true;
    }

    private boolean captureVideo(String callbackId, JSONObject args) {
        RequestData requestData;
        // Same output selection as captureImage, using a media video entry up to API 28 and
        // otherwise a temp MP4 in the app's Movies directory.
        if (android.os.Build.VERSION.SDK_INT <= 28) {
            requestData = new RequestData(callbackId, MediaUtility.insertVideo(context,""));
        } else {
            requestData = new RequestData(callbackId, createOutputUri("captureVideo"));
            try {
                String videoFileName = "MP4_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
                File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                File video = File.createTempFile(videoFileName, ".mp4", storageDir);
                requestData.outputUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", video);
            } catch (Exception e) {
                sendEvent(callbackId, createError(0, "INTERNAL_ERR"));
                return true;
            }
        }
        if (registerRequest("captureVideo", requestData)) {
            try {
                android.content.Intent intent = new android.content.Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, requestData.outputUri);

                // Request code 2 must match the video case in onActivityResult.
                startActivityForResult(intent, 2);

                return true;
            } catch (Exception e) {
                removeRequest("captureVideo");
                sendEvent(callbackId, createError(20, "NOT_SUPPORTED"));

                return true;
            }

        }

        sendEvent(callbackId, createError(1, "APPLICATION_BUSY"));
        return true;
    }

    /**
     * Defaults sent to the overlay activity. The keys are read in order, so the first missing key
     * stops reading and leaves it and every later field at its default.
     */
    private static class CaptureParam {
        private String overlayImage = "";
        private String mode = "library";
        private String fill = "false";
        private String keepAspectRatio = "true";
    }

    /**
     * Replaced by a new CaptureParam on each captureWithOverlay call.
     */
    private CaptureParam overlayParam = null;

    private boolean captureWithOverlay(String callbackId, JSONObject args) {
        overlayParam = new CaptureParam();

        try {
            overlayParam.overlayImage = args.getString("overlayImage");
            overlayParam.mode = args.getString("mode");
            overlayParam.fill = args.getString("fill");
            overlayParam.keepAspectRatio = args.getString("keepAspectRatio");
        } catch (Exception e) {
        }

        // resolveUri comes from ApiBase. When it yields a Uri, that Uri's path replaces the
        // string; otherwise the string is passed on as given.
        Uri overlayImageUri = resolveUri(overlayParam.overlayImage);
        if (overlayImageUri != null) {
            overlayParam.overlayImage = overlayImageUri.getPath();
        }

        if (registerRequest("captureWithOverlay", new RequestData(callbackId, null))) {
            try {
                // All four options travel as strings, including fill and keepAspectRatio.
                android.content.Intent intent = new android.content.Intent(context, CaptureOverlay.class);
                intent.putExtra("OverlayImage", overlayParam.overlayImage);
                intent.putExtra("CaptureMode", overlayParam.mode);
                intent.putExtra("FillOverlay", overlayParam.fill);
                intent.putExtra("KeepAspectRatio", overlayParam.keepAspectRatio);

                // Request code 3 must match the overlay case in onActivityResult.
                startActivityForResult(intent, 3);

                return true;
            } catch (Exception e) {
                // After the entry is removed, a failed launch falls through and is reported as
                // APPLICATION_BUSY.
                removeRequest("captureWithOverlay");
            }
        }

        sendEvent(callbackId, createError(1, "APPLICATION_BUSY"));
        return true;
    }

    /**
     * Takes the text after the last dot and looks it up in MimeTypeMap; for example, "/x/a.jpg"
     * gives "jpg" and then "image/jpeg". With no dot, or a dot at index 0, or an unknown
     * extension, the result is null.
     */
    private static String getMimeType(String url) {
        String type = null;
        int index = url.lastIndexOf(".");
        String extension = index > 0 ? url.substring(index + 1) : null;

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        type = extension != null ? mime.getMimeTypeFromExtension(extension) : null;

        return type;
    }

    /**
     * The audio case leaves the name empty, so the returned File is the external storage directory
     * itself.
     */
    private File createOutputFile(String methodName) {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_S").format(new Date());
        String fileName = "";
        switch (methodName) {
            case "captureAudio":
                break;
            case "captureImage":
                fileName = timestamp + ".jpg";
                break;
            case "captureVideo":
                fileName = "VID_" + timestamp + ".mp4";
                break;
        }
        File storageDir = Environment.getExternalStorageDirectory();
        return new File(storageDir, fileName);
    }

    /**
     * Only called from captureImage and captureVideo above API 28.
     */
    private Uri createOutputUri(String methodName) {
        File output = createOutputFile(methodName);
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", output);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Request codes other than 0 to 3 belong to other callers of onActivityResult and are
        // ignored. The codes must match those passed to startActivityForResult.
        switch (requestCode) {
            case 0: /* AUDIO */
            case 1: /* IMAGE */
            case 2: /* VIDEO */
            case 3: /* OVERLAY */
                break;
            default:
                return;
        }

        String methodName = "";
        RequestData requestData = null;
        // MediaStore column holding the file path, read in the API 28 branch below.
        String dataKey = "_data";
        CaptureParam param = overlayParam;

        // Maps the request code back to the method name under which the request was registered.
        switch (requestCode) {
            case 0:  /* AUDIO */
                methodName = "captureAudio";
                requestData = takeRequest(methodName);
                break;
            case 1: /* IMAGE */
                methodName = "captureImage";
                requestData = takeRequest(methodName);
                break;
            case 2: /* VIDEO */
                methodName = "captureVideo";
                requestData = takeRequest(methodName);
                break;
            // Overlay results are answered here without the copy or query below. A result other
            // than RESULT_OK is reported as APPLICATION_BUSY.
            case 3:
                methodName = "captureWithOverlay";
                requestData = takeRequest(methodName);
                if (requestData != null) {
                    if (resultCode == RESULT_OK) {
                        handleCaptureResult(requestData.callbackId, data);
                    } else {
                        sendEvent(requestData.callbackId, createError(1, "APPLICATION_BUSY"));
                    }
                }

                return;
        }

        // Null means nothing is pending for this method, for example because the request was
        // already answered.
        if (requestData == null) {
            return;
        }

        String callbackId = requestData.callbackId;

        Uri uri = null;
        // Only RESULT_OK is examined. The intent's data uri is preferred and outputUri is the
        // fallback, so a cancelled capture leaves uri null.
        if (resultCode == RESULT_OK) {
            uri = data == null || data.getData() == null ? null : data.getData();
            if (uri == null) {
                uri = requestData.outputUri != null ? requestData.outputUri : uri;
            }
        }

        if (uri != null) {
            // Up to API 28 the uri is queried for its "_data" path and the file is described in
            // place. A null cursor or any exception falls through to NO_MEDIA_FILES.
            if (android.os.Build.VERSION.SDK_INT <= 28) {
                try {
                    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

                    if (cursor != null) {
                        cursor.moveToFirst();
                        String path = cursor.getString(cursor.getColumnIndex(dataKey));
                        cursor.close();

                        File file = new File(path);

                        ArrayList<Object> result = new ArrayList<>();

                        HashMap<String, Object> item = new HashMap<>();
                        item.put("fullPath", "file://" + path);
                        item.put("name", file.getName());
                        item.put("lastModifiedDate", (int) (file.lastModified() / 1e3f));
                        item.put("type", getMimeType(path));
                        item.put("size", file.length());

                        result.add(item);


                        sendEventWithResult(callbackId, result);

                        return;
                    }
                } catch (Exception e) { }
            } else {
                // Above API 28 the content is copied into the temp directory, and
                // copyUriToMediaFile sends the reply itself.
                copyUriToMediaFile(uri, callbackId, methodName);
                return;
            }
        }

        // Reached on cancellation, when there is no usable uri, or when the query fails.
        sendEvent(callbackId, createError(3, "NO_MEDIA_FILES"));
    }
}
