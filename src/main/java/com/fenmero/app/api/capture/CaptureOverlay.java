package com.fenmero.app.api.capture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenmero.app.R;
import com.fenmero.app.utilities.MediaUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

/**
 * Camera screen started by {@link Capture} for captureWithOverlay. The overlay image is shown over
 * the preview; the shutter button takes a photo, draws the overlay on it the same way and returns
 * the result.
 *
 * Extras in: OverlayImage (file path, may be empty), CaptureMode ("library" saves to the photo
 * library, "url" returns a file path, "base64" returns the JPEG as base64), FillOverlay and
 * KeepAspectRatio ("true"/"false"). Extras out with RESULT_OK: CaptureMethod (a
 * {@link Capture.CaptureType} value) and CaptureJSON (the path or the base64 text). A camera or
 * save failure, like the back key, ends with RESULT_CANCELED.
 */
public class CaptureOverlay extends Activity implements SurfaceHolder.Callback {
    private static final String logTag = "Fenmero_" + CaptureOverlay.class.getSimpleName();

    /**
     * Photos are taken at the largest size whose longer side does not exceed this.
     */
    private static final int MAX_PICTURE_SIDE = 2048;
    private static final int JPEG_QUALITY = 90;

    private String overlayImage;
    private int captureMethod;
    private boolean fillOverlay;
    private boolean keepAspectRatio;

    private FrameLayout frame;
    private SurfaceView preview;
    private Button shutter;

    private Camera camera;
    private int cameraId;
    private int rotation;
    private boolean surfaceReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        overlayImage = intent.getStringExtra("OverlayImage");
        String mode = intent.getStringExtra("CaptureMode");
        if ("url".equals(mode)) {
            captureMethod = Capture.CaptureType.OVERLAY_URL;
        } else if ("base64".equals(mode)) {
            captureMethod = Capture.CaptureType.OVERLAY_BASE64;
        } else {
            captureMethod = Capture.CaptureType.OVERLAY_LIBRARY;
        }
        fillOverlay = "true".equals(intent.getStringExtra("FillOverlay"));
        keepAspectRatio = !"false".equals(intent.getStringExtra("KeepAspectRatio"));

        // The preview and the overlay share one frame with the photo's aspect ratio, so what is
        // seen is what gets saved.
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        frame = new FrameLayout(this);
        root.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        frame.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Bitmap overlay = decodeOverlay();
        if (overlay != null) {
            ImageView overlayView = new ImageView(this);
            overlayView.setScaleType(!fillOverlay ? ImageView.ScaleType.FIT_CENTER
                    : keepAspectRatio ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);
            overlayView.setImageBitmap(overlay);
            frame.addView(overlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        shutter = new Button(this);
        shutter.setText(R.string.fenmero_api_capture_shutter);
        shutter.setOnClickListener(v -> takePicture());
        FrameLayout.LayoutParams shutterParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        shutterParams.bottomMargin = (int) (24 * getResources().getDisplayMetrics().density);
        root.addView(shutter, shutterParams);

        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> fitFrame(r - l, b - t));

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    private Bitmap decodeOverlay() {
        if (overlayImage == null || overlayImage.isEmpty()) {
            return null;
        }
        return BitmapFactory.decodeFile(overlayImage);
    }

    /**
     * Opens the back camera (or the first one), picks the picture and preview sizes and turns the
     * preview to the screen's orientation.
     */
    private void openCamera() {
        try {
            cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            Camera.getCameraInfo(cameraId, info);
            camera = Camera.open(cameraId);

            int degrees = 0;
            switch (getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
            // rotation turns the photo upright; a front camera's preview is also mirrored, so it
            // turns the other way.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotation = (info.orientation + degrees) % 360;
                camera.setDisplayOrientation((360 - rotation) % 360);
            } else {
                rotation = (info.orientation - degrees + 360) % 360;
                camera.setDisplayOrientation(rotation);
            }

            Camera.Parameters parameters = camera.getParameters();
            Camera.Size pictureSize = choosePictureSize(parameters.getSupportedPictureSizes());
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            Camera.Size previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes(), pictureSize);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            releaseCamera();
            finishCancelled();
            return;
        }

        View root = (View) frame.getParent();
        fitFrame(root.getWidth(), root.getHeight());
        shutter.setEnabled(true);
        startPreview();
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            releaseCamera();
            finishCancelled();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private static Camera.Size choosePictureSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size size : sizes) {
            if (smallest == null || size.width * size.height < smallest.width * smallest.height) {
                smallest = size;
            }
            if (Math.max(size.width, size.height) <= MAX_PICTURE_SIDE
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        return best != null ? best : smallest;
    }

    /**
     * The largest preview size whose aspect ratio is closest to the picture's.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes, Camera.Size picture) {
        final double aspect = (double) picture.width / picture.height;
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double diff = Math.abs((double) size.width / size.height - aspect);
            if (best == null || diff < bestDiff - 0.01
                    || (Math.abs(diff - bestDiff) <= 0.01 && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = Math.min(diff, bestDiff);
            }
        }
        return best;
    }

    /**
     * Sizes the frame to the largest rectangle with the photo's aspect ratio that fits the screen.
     */
    private void fitFrame(int width, int height) {
        if (camera == null || width <= 0 || height <= 0) {
            return;
        }
        Camera.Size size = camera.getParameters().getPictureSize();
        double photoWidth = (rotation % 180 == 0) ? size.width : size.height;
        double photoHeight = (rotation % 180 == 0) ? size.height : size.width;
        double scale = Math.min(width / photoWidth, height / photoHeight);
        int frameWidth = (int) (photoWidth * scale);
        int frameHeight = (int) (photoHeight * scale);

        ViewGroup.LayoutParams params = frame.getLayoutParams();
        if (params.width != frameWidth || params.height != frameHeight) {
            params.width = frameWidth;
            params.height = frameHeight;
            frame.post(() -> frame.setLayoutParams(params));
        }
    }

    private void takePicture() {
        if (camera == null) {
            return;
        }
        shutter.setEnabled(false);
        try {
            camera.takePicture(null, null, (data, cam) -> new Thread(() -> {
                Intent result = saveResult(data);
                runOnUiThread(() -> {
                    if (result != null) {
                        setResult(RESULT_OK, result);
                        finish();
                    } else {
                        finishCancelled();
                    }
                });
            }).start());
        } catch (RuntimeException e) {
            finishCancelled();
        }
    }

    /**
     * Turns the photo upright, draws the overlay on it and stores it as the capture mode asks.
     * Returns null when any step fails.
     */
    private Intent saveResult(byte[] jpeg) {
        try {
            Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (photo == null) {
                return null;
            }
            boolean swap = rotation % 180 != 0;
            int width = swap ? photo.getHeight() : photo.getWidth();
            int height = swap ? photo.getWidth() : photo.getHeight();

            Bitmap composed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(composed);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            switch (rotation) {
                case 90: matrix.postTranslate(photo.getHeight(), 0); break;
                case 180: matrix.postTranslate(photo.getWidth(), photo.getHeight()); break;
                case 270: matrix.postTranslate(0, photo.getWidth()); break;
            }
            canvas.drawBitmap(photo, matrix, null);
            photo.recycle();

            Bitmap overlay = decodeOverlay();
            if (overlay != null) {
                canvas.drawBitmap(overlay, overlayMatrix(overlay, width, height), null);
                overlay.recycle();
            }

            String title = MediaUtility.formatDate(new Date(), "yyyyMMdd_HHmmss_S");
            String captureJson = null;
            switch (captureMethod) {
                case Capture.CaptureType.OVERLAY_LIBRARY: {
                    if (MediaStore.Images.Media.insertImage(getContentResolver(), composed, title, null) == null) {
                        return null;
                    }
                    break;
                }
                case Capture.CaptureType.OVERLAY_URL: {
                    File file = new File(MediaUtility.getTempDirectory(this), title + ".jpg");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        composed.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                    }
                    captureJson = file.getAbsolutePath();
                    break;
                }
                case Capture.CaptureType.OVERLAY_BASE64: {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    composed.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                    captureJson = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                    break;
                }
            }
            composed.recycle();

            Intent result = new Intent();
            result.putExtra("CaptureMethod", captureMethod);
            result.putExtra("CaptureJSON", captureJson);
            return result;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * The same placement the preview's ImageView uses: fit inside when not filling, otherwise
     * cover (keeping the aspect ratio) or stretch.
     */
    private Matrix overlayMatrix(Bitmap overlay, int width, int height) {
        Matrix matrix = new Matrix();
        RectF src = new RectF(0, 0, overlay.getWidth(), overlay.getHeight());
        RectF dst = new RectF(0, 0, width, height);
        if (!fillOverlay) {
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        } else if (!keepAspectRatio) {
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        } else {
            float scale = Math.max((float) width / overlay.getWidth(), (float) height / overlay.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate((width - overlay.getWidth() * scale) / 2, (height - overlay.getHeight() * scale) / 2);
        }
        return matrix;
    }

    private void finishCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
