/*
 * Drives the page's camera and capture calls end to end under Robolectric. Each test sends a call
 * through Page.exec and lets the main looper run, so the app starts another activity for a result.
 * The test then plays that activity's part, by writing a photo to the request's output URI,
 * returning a picked or recorded URI, or cancelling, and reads the answer the page settled with.
 * Camera and microphone permission are granted before launch, so no permission prompt comes
 * between a call and its started activity. Images are made and measured with ImageIO on the JVM,
 * so resize results are checked by decoded width.
 */
package jp.velsalin.bsoku;

import static jp.velsalin.bsoku.FilesTest.error;
import static jp.velsalin.bsoku.FilesTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.fenmero.app.R;
import com.fenmero.app.api.capture.CaptureOverlay;
import com.fenmero.app.contents.ContentsManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** J23, J24: the camera and capture APIs, with the device's camera, gallery and recorder apps answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class CameraTest {
    private Activity activity;
    private Page page;
    private ContentResolver resolver;

    @Before
    public void startWithCameraAndMicrophoneAllowed() throws Exception {
        // The recorded calls sit in a static list that would otherwise carry over from the
        // previous test, so it is emptied before the new launch.
        Page.Recorder.calls.clear();
        // Granted before the activity starts, so each call below reaches its started activity
        // without a permission request in between.
        shadowOf(AppHost.application()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity = AppHost.startLoaded(AppHost.launchIntent()).get();
        page = new Page(activity);
        resolver = activity.getContentResolver();
    }

    @After
    public void endProcess() throws Exception {
        // Pairs with the launch in the @Before method, so every test starts with a newly launched
        // app.
        AppHost.endProcess();
    }

    /**
     * Encodes a blank RGB image of the given size in the named ImageIO format ("jpg" or "png"
     * here); only decoded widths are compared, so the pixel content does not matter.
     */
    static byte[] image(int width, int height, String format) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /**
     * ImageIO.read returns null for bytes it cannot decode, so an unreadable result shows up as a
     * NullPointerException at the caller's getWidth.
     */
    private static BufferedImage read(byte[] bytes) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    /** The activity that the app started for a result. */
    private ShadowActivity.IntentForResult started() {
        // Runs pending main-looper work first, so a start that the app posted after exec is
        // recorded before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes the next recorded start-for-result, so two calls in a row see two
        // different starts, as the error test relies on.
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        return started;
    }

    /** The started app finishes with its result, which Android hands to the app's activity. */
    private void answer(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        // receiveResult finds the request by the original intent, which is why the started entry
        // is passed back rather than a fresh intent.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        // Idles again so the app's result handling, and the page answer it produces, finish before
        // the test reads the settled result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera app stores the photo where the request's output URI points. */
    private void photograph(ShadowActivity.IntentForResult started, byte[] photo) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The photo goes through the app's own provider authority, and the result carries no data
        // intent, so the app must read the photo from the output URI it supplied.
        final Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("jp.velsalin.bsoku.provider", output.getAuthority());
        try (OutputStream out = resolver.openOutputStream(output)) {
            out.write(photo);
        }
        answer(started, Activity.RESULT_OK, null);
    }

    @Test
    public void aPictureFromTheCameraAppComesBackResizedAsData() throws Exception {
        // sourceType 1 starts the camera app and destinationType 0 asks for base64 data; a 400x200
        // photo fitted into 100x50 keeps its 2:1 ratio, giving width 100.
        final String picture = page.exec("fenmero.camera", "getPicture", new JSONObject().put("sourceType", 1)
                .put("destinationType", 0).put("targetWidth", 100).put("targetHeight", 50).put("quality", 80), "fenmero.camera");
        photograph(started(), image(400, 200, "jpg"));

        // Decodes the base64 answer and checks the resized width against the 100 that the request
        // asked for.
        assertEquals(100, read(Base64.getDecoder().decode(Page.awaitSettled(picture).getString("result"))).getWidth());
    }

    @Test
    public void aPictureFromTheAlbumComesBackAsAFileThatCleanupRemoves() throws Exception {
        // A photo of the device's media store, which the gallery offers.
        final ContentValues photo = new ContentValues();
        // Creates a gallery row with a name and a JPEG MIME type, then fills it with 300x300 JPEG
        // bytes, so the picked URI resolves to real image data.
        photo.put(MediaStore.MediaColumns.DISPLAY_NAME, "album.jpg");
        photo.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        final Uri picked = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        try (OutputStream out = resolver.openOutputStream(picked)) {
            out.write(image(300, 300, "jpg"));
        }
        // sourceType 0 opens the image picker instead of the camera, and destinationType 1 asks
        // for a file URI; 300x300 fitted into 30x30 gives width 30.
        final String picture = page.exec("fenmero.camera", "getPicture", new JSONObject().put("sourceType", 0)
                .put("destinationType", 1).put("targetWidth", 30).put("targetHeight", 30), "fenmero.camera");
        final ShadowActivity.IntentForResult pick = started();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The picker answers with the chosen row's URI as the result data.
        answer(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // The answer is a URI string whose path is a local file, read directly from disk.
        final File file = new File(Uri.parse(Page.awaitSettled(picture).getString("result")).getPath());
        assertEquals(30, read(Files.readAllBytes(file.toPath())).getWidth());
        // cleanup is expected to delete the file that getPicture left behind.
        result(page, "fenmero.camera", "cleanup", new JSONObject());
        assertFalse(file.exists());
    }

    @Test
    public void aPictureIsSavedToThePhotoAlbumAndTheTorchTurnsOnAndOff() throws Exception {
        final File png = new File(activity.getCacheDir(), "shot.png");
        Files.write(png.toPath(), image(20, 10, "png"));
        result(page, "fenmero.camera", "saveToPhotoAlbum", new JSONObject().put("data", "file://" + png));
        // Index 0 assumes the save is the first insert this resolver saw during the test.
        final ContentValues saved = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The row's type follows the PNG, and RELATIVE_PATH files it under DCIM/Camera.
        assertEquals("DCIM/Camera", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        final CameraManager cameras = activity.getSystemService(CameraManager.class);
        // Registers camera "0" as reporting a flash, so that light has a torch to switch; the
        // error test shows light failing with code 0 when no camera is registered.
        final CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", back);
        result(page, "fenmero.camera", "light", new JSONObject().put("enable", true));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        result(page, "fenmero.camera", "light", new JSONObject().put("enable", false));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void cameraAndCaptureErrorsAnswerThePage() throws Exception {
        // No camera is registered in this test, so turning the light on is rejected with an error
        // object whose code is 0.
        assertEquals(0, ((JSONObject) error(page, "fenmero.camera", "light", new JSONObject().put("enable", true))).getInt("code"));
        // quality 101 is rejected with the plain string "invalid parameters" rather than a code
        // object.
        assertEquals("invalid parameters", error(page, "fenmero.camera", "getPicture", new JSONObject().put("quality", 101)));
        // With every option left at its default, getPicture still starts an activity; cancelling
        // it settles the call with "no data.".
        final String picture = page.exec("fenmero.camera", "getPicture", new JSONObject(), "fenmero.camera");
        answer(started(), Activity.RESULT_CANCELED, null);
        assertEquals("no data.", Page.awaitSettled(picture).getString("error"));

        final String audio = page.exec("fenmero.capture", "captureAudio", new JSONObject(), "fenmero.capture");
        final ShadowActivity.IntentForResult recorder = started();
        // While the first recorder is still open, a second captureAudio is refused with code 1.
        assertEquals(1, ((JSONObject) error(page, "fenmero.capture", "captureAudio", new JSONObject())).getInt("code"));
        answer(recorder, Activity.RESULT_CANCELED, null);
        // Cancelling the open recorder then settles the first call with code 3.
        assertEquals(3, Page.awaitSettled(audio).getJSONObject("error").getInt("code"));
    }

    /**
     * Awaits a capture answer holding exactly one file entry, checks that its fullPath URI names
     * an existing file, and returns that entry for size and name checks.
     */
    private JSONObject captured(String transactionId) throws Exception {
        final JSONArray files = Page.awaitSettled(transactionId).getJSONArray("result");
        assertEquals(1, files.length());
        assertTrue(new File(Uri.parse(files.getJSONObject(0).getString("fullPath")).getPath()).isFile());
        return files.getJSONObject(0);
    }

    @Test
    public void theCameraVideoAndSoundRecorderAppsCaptureFilesForThePage() throws Exception {
        final String image = page.exec("fenmero.capture", "captureImage", new JSONObject(), "fenmero.capture");
        final byte[] photo = image(40, 30, "jpg");
        photograph(started(), photo);
        // The reported size must equal the byte count the camera app wrote.
        assertEquals(photo.length, captured(image).getLong("size"));

        final String video = page.exec("fenmero.capture", "captureVideo", new JSONObject(), "fenmero.capture");
        final ShadowActivity.IntentForResult camcorder = started();
        // Video uses ACTION_VIDEO_CAPTURE and, like the photo, supplies its own output URI, which
        // the test writes 64 bytes to.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camcorder.intent.getAction());
        try (OutputStream out = resolver.openOutputStream(camcorder.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[64]);
        }
        answer(camcorder, Activity.RESULT_OK, null);
        final JSONObject movie = captured(video);
        assertEquals(64, movie.getLong("size"));
        // The stored file is named with an .mp4 extension, and its size of 64 matches the bytes
        // written.
        assertTrue(movie.getString("name").endsWith(".mp4"));

        final String audio = page.exec("fenmero.capture", "captureAudio", new JSONObject(), "fenmero.capture");
        final ShadowActivity.IntentForResult recorder = started();
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorder.intent.getAction());
        // Unlike the camera, the sound recorder hands back a content URI in the result data; the
        // registered 32-byte stream is what the app reads from it, giving size 32.
        final Uri recording = Uri.parse("content://media/external/audio/media/3");
        shadowOf(resolver).registerInputStream(recording, new ByteArrayInputStream(new byte[32]));
        answer(recorder, Activity.RESULT_OK, new Intent().setData(recording));
        assertEquals(32, captured(audio).getLong("size"));
    }

    @Test
    public void captureWithOverlayShowsTheOverlayOverThePreviewAndReturnsThePhotoFile() throws Exception {
        // The overlay image goes into the current contents' web folder, since overlayImage is
        // given as a name relative to it, with mode "url".
        final File web = ContentsManager.getInstance().getCurrentContents(activity).getWebDir(activity);
        Files.write(new File(web, "frame.png").toPath(), image(10, 10, "png"));
        final String capture = page.exec("fenmero.capture", "captureWithOverlay", new JSONObject().put("overlayImage", "frame.png")
                .put("mode", "url").put("fill", "true").put("keepAspectRatio", "true"), "fenmero.capture");
        final ShadowActivity.IntentForResult started = started();
        // This call starts the app's own overlay activity rather than a device camera app.
        assertEquals(CaptureOverlay.class.getName(), started.intent.getComponent().getClassName());

        // Built from the exact intent that the app started, so the overlay sees the same extras.
        final ActivityController<CaptureOverlay> overlay = Robolectric.buildActivity(CaptureOverlay.class, started.intent).setup();
        final ImageView image = overlay.get().findViewById(R.id.fenmero_capture_overlay);
        // fill together with keepAspectRatio gives CENTER_CROP: the overlay covers the preview,
        // cropped rather than stretched.
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        assertNotNull(image.getDrawable());
        // Pressing the shutter finishes the overlay, and its result code and intent are handed
        // back as Android would return them.
        overlay.get().findViewById(R.id.fenmero_capture_shutter).performClick();
        assertTrue(overlay.get().isFinishing());
        answer(started, shadowOf(overlay.get()).getResultCode(), shadowOf(overlay.get()).getResultIntent());

        // Here the result is a single file object with a .jpg name, not the one-entry array that
        // the other capture calls answer with.
        final JSONObject file = Page.awaitSettled(capture).getJSONObject("result");
        assertTrue(new File(Uri.parse(file.getString("fullPath")).getPath()).isFile());
        assertTrue(file.getString("name").endsWith(".jpg"));
    }
}
