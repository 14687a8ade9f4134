package com.fenmero.app.api.capture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.fenmero.app.R;
import com.fenmero.app.utilities.MediaUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Camera screen started by {@link Capture} for captureWithOverlay: the camera's preview with the
 * overlay image over it, and a shutter that takes the photo with the overlay drawn on it as shown.
 *
 * Extras in: OverlayImage (file path, may be empty), CaptureMode ("library" saves to the photo
 * library, "url" returns a file path, "base64" returns the JPEG as base64), FillOverlay and
 * KeepAspectRatio ("true"/"false"). Extras out with RESULT_OK: CaptureMethod (a
 * {@link Capture.CaptureType} value) and CaptureJSON (the path or the base64 text). Without a
 * camera, or when the photo cannot be stored, it ends with RESULT_CANCELED, like the back key.
 */
public class CaptureOverlay extends Activity implements SurfaceHolder.Callback {
    private static final int JPEG_QUALITY = 90;

    private int captureMethod;
    private Bitmap overlay;
    private ImageView.ScaleType overlayScale;
    private SurfaceHolder surface;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenmero_activity_capture_overlay);

        final Intent intent = getIntent();
        final String mode = intent.getStringExtra("CaptureMode");
        // Any other mode, including a missing one, saves the photo to the library.
        captureMethod = "url".equals(mode) ? Capture.CaptureType.OVERLAY_URL
                : "base64".equals(mode) ? Capture.CaptureType.OVERLAY_BASE64 : Capture.CaptureType.OVERLAY_LIBRARY;
        // Not filling fits the whole image in; filling covers the screen, cropped or stretched.
        overlayScale = !"true".equals(intent.getStringExtra("FillOverlay")) ? ImageView.ScaleType.FIT_CENTER
                : !"false".equals(intent.getStringExtra("KeepAspectRatio")) ? ImageView.ScaleType.CENTER_CROP
                : ImageView.ScaleType.FIT_XY;
        final String overlayImage = intent.getStringExtra("OverlayImage");
        // decodeFile gives null for a file it cannot read, which is handled like no overlay: the
        // photo is stored without one.
        overlay = (overlayImage == null || overlayImage.isEmpty()) ? null : BitmapFactory.decodeFile(overlayImage);

        final ImageView overlayView = findViewById(R.id.fenmero_capture_overlay);
        overlayView.setScaleType(overlayScale);
        overlayView.setImageBitmap(overlay);
        ((SurfaceView) findViewById(R.id.fenmero_capture_preview)).getHolder().addCallback(this);
        findViewById(R.id.fenmero_capture_shutter).setOnClickListener(v -> takePicture());
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws when the camera is busy or not permitted, and returns null when
            // there is no back-facing camera; both end the screen.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            finishCancelled();
            return;
        }
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause so that other apps can use it; onResume opens it
        // again.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder keeps startPreview from using a destroyed surface.
        surface = null;
    }

    /**
     * Needs both an open camera and a surface; whichever of onResume and surfaceCreated comes last
     * starts the preview.
     */
    private void startPreview() {
        if (camera == null || surface == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (IOException e) {
            finishCancelled();
        }
    }

    private void takePicture() {
        if (camera == null) {
            return;
        }
        // Disabled so that a second tap cannot call takePicture while one is still in progress;
        // the screen finishes either way.
        findViewById(R.id.fenmero_capture_shutter).setEnabled(false);
        // Only the JPEG callback is given. It runs on the looper of the thread that opened the
        // camera, so store and finish run on the main thread.
        camera.takePicture(null, null, (jpeg, cam) -> {
            final Intent result = store(jpeg);
            if (result != null) {
                setResult(RESULT_OK, result);
                finish();
            } else {
                finishCancelled();
            }
        });
    }

    /**
     * Draws the overlay on the photo and stores it as the capture mode asks; null when that fails.
     */
    private Intent store(byte[] jpeg) {
        final Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (photo == null) {
            return null;
        }
        // A decoded bitmap is immutable, and a Canvas needs a mutable one, so the photo is copied
        // as ARGB_8888.
        final Bitmap picture = photo.copy(Bitmap.Config.ARGB_8888, true);
        if (overlay != null) {
            new Canvas(picture).drawBitmap(overlay, overlayMatrix(picture.getWidth(), picture.getHeight()), null);
        }

        // Milliseconds in the title keep two captures within the same second apart.
        final String title = MediaUtility.formatDate(new Date(), "yyyyMMdd_HHmmss_S");
        String captureJson = null;
        try {
            if (captureMethod == Capture.CaptureType.OVERLAY_URL) {
                final File file = new File(MediaUtility.getTempDirectory(this), title + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    picture.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                }
                captureJson = file.getAbsolutePath();
            } else if (captureMethod == Capture.CaptureType.OVERLAY_BASE64) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                picture.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                captureJson = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            } else if (MediaStore.Images.Media.insertImage(getContentResolver(), picture, title, null) == null) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        return new Intent().putExtra("CaptureMethod", captureMethod).putExtra("CaptureJSON", captureJson);
    }

    /**
     * Places the overlay on the photo as the overlay's image view places it on the preview.
     */
    private Matrix overlayMatrix(int width, int height) {
        final Matrix matrix = new Matrix();
        if (overlayScale == ImageView.ScaleType.CENTER_CROP) {
            // Scales by the larger ratio so the overlay covers the photo, then centres it: a
            // 100x200 overlay on a 400x400 photo scales by 4 to 400x800 and shifts up by 200.
            final float scale = Math.max((float) width / overlay.getWidth(), (float) height / overlay.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate((width - overlay.getWidth() * scale) / 2, (height - overlay.getHeight() * scale) / 2);
        } else {
            // FIT_CENTER keeps the overlay's aspect ratio inside the photo; FIT_XY maps to FILL
            // and stretches the overlay to the photo's exact size.
            matrix.setRectToRect(new RectF(0, 0, overlay.getWidth(), overlay.getHeight()), new RectF(0, 0, width, height),
                    overlayScale == ImageView.ScaleType.FIT_XY ? Matrix.ScaleToFit.FILL : Matrix.ScaleToFit.CENTER);
        }
        return matrix;
    }

    private void finishCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
