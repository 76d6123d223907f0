/*
 * Drives DCameraComponent under Robolectric the way a page would: it mounts the component in an
 * activity, raises surface creation by hand, then calls its property setters and JS methods. The
 * tests check camera state, saved files, broadcasts, toasts and fired events. Each event the
 * component fires lands in the fired map under its type. The camera opens only when the surface is
 * created, so most tests call createSurface first, and calls made before it are expected to be
 * refused. Custom shadows make the camera fail to open or capture slowly, and make
 * MediaRecorder.prepare fail, to reach the error paths.
 */
package com.example.ldepiicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class DCameraComponentTest {
    /**
     * Holds only the latest detail map per event type; a later event of the same type overwrites
     * the earlier one.
     */
    private final Map<String, Map<?, ?>> fired = new HashMap<>();
    private Activity activity;
    private DCameraComponent component;
    private SurfaceView surfaceView;

    /** Mounts the component as the host does; the surface is not created yet. */
    @Before
    public void mount() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The page sink keeps each event's "detail" entry cast to a map; an event without that key
        // is stored as null.
        UniSDKInstance page = new UniSDKInstance(activity, (type, data) -> fired.put(type, (Map<?, ?>) data.get("detail")));
        component = new DCameraComponent(page, null, null);
        activity.setContentView(component.createView());
        // Runs pending main-looper work so the view hierarchy has settled before the test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        // The preview SurfaceView is expected as the host view's first child.
        surfaceView = (SurfaceView) component.getHostView().getChildAt(0);
    }

    /**
     * Robolectric does not create the surface on its own, so this calls surfaceCreated on every
     * callback registered on the fake holder; that is when the component opens the camera.
     */
    private SurfaceHolder createSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    private Camera camera() {
        return ReflectionHelpers.getField(component, "mCamera");
    }

    /**
     * Runs a JS method with a callback that keeps the JSONObject it is given. The result is null
     * if the method does not invoke the callback before returning; if it calls back more than
     * once, the last answer wins.
     */
    private static JSONObject answer(Consumer<UniJSCallback> call) {
        JSONObject[] result = new JSONObject[1];
        call.accept(data -> result[0] = (JSONObject) data);
        return result[0];
    }

    /** The camera's shared parameters, made to support zoom up to 10 before the component opens it. */
    private static Camera.Parameters zoomableParameters() {
        Camera.Parameters params = Camera.open().getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", 10);
        return params;
    }

    @Test
    public void mountOpensAndConfiguresCameraThenFiresReady() {
        // Registers focus modes and an extra preview size on the shared parameters before the
        // surface exists, so the component sees them when it configures the camera.
        ShadowCamera.ShadowParameters supported = shadowOf(Camera.open().getParameters());
        supported.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        supported.addSupportedPreviewSize(320, 400); // the aspect of the 320x414 view
        SurfaceHolder holder = createSurface();
        assertEquals("ready", fired.get("cameraReady").get("status"));
        ShadowCamera camera = shadowOf(camera());
        assertTrue(camera.isPreviewing());
        assertSame(holder, camera.getPreviewDisplay());
        Camera.Parameters params = camera().getParameters();
        // The component is expected to request an 800-pixel-wide JPEG picture and to prefer
        // continuous-picture focus when it is supported.
        assertEquals(800, params.getPictureSize().width);
        assertEquals(ImageFormat.JPEG, params.getPictureFormat());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());
        // The added size is expected to win over the camera's own sizes because its aspect is
        // nearest the view's.
        assertEquals(400, params.getPreviewSize().height);
    }

    /**
     * Makes Camera.open throw; the component should report the exception message in a cameraError
     * event, never fire cameraReady, and refuse later calls.
     */
    @Implements(Camera.class)
    public static class ShadowUnavailableCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowUnavailableCamera.class)
    public void cameraThatCannotOpenFiresError() {
        createSurface();
        assertEquals("Fail to connect to camera service", fired.get("cameraError").get("error"));
        assertFalse(fired.containsKey("cameraReady"));
        assertRefused(component::takePicture);
    }

    @Test
    public void screenOrientationTurnsViewAndCamera() {
        createSurface();
        component.setScreenOrientation("portrait");
        // Portrait turns both the view and the camera's display orientation by 90 degrees.
        assertEquals(90f, surfaceView.getRotation(), 0f);
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        // Reconfigured for the view turned to 414x320: the 4:3 size whose height is nearest.
        assertEquals(240, camera().getParameters().getPreviewSize().height);
        // Reconfiguring for the new orientation must leave the preview running.
        assertTrue(shadowOf(camera()).isPreviewing());

        // Upside-down is expected to bring both rotations back to 0, not to 180.
        component.setScreenOrientation("upside-down");
        assertEquals(0f, surfaceView.getRotation(), 0f);
        assertEquals(0, shadowOf(camera()).getDisplayOrientation());
    }

    @Test
    public void zoomPropertyAppliesNowAndAtEveryOpen() {
        Camera.Parameters params = zoomableParameters();
        component.setZoom(0.5f);
        createSurface();
        assertEquals(5, params.getZoom());
        component.setZoom(0.3f);
        assertEquals(3, params.getZoom());
    }

    @Test
    public void setZoomValueClampsToRange() {
        Camera.Parameters params = zoomableParameters();
        createSurface();
        JSONObject result = answer(callback -> component.setZoomValue(1.7f, callback));
        assertEquals(true, result.get("success"));
        assertEquals(1f, result.get("currentZoom"));
        assertEquals(10, params.getZoom());
        assertEquals(0f, answer(callback -> component.setZoomValue(-0.2f, callback)).get("currentZoom"));
        assertEquals(0, params.getZoom());
    }

    /**
     * A refusal answers success false with an error string equal to the latest toast's text, so
     * each refusal must also show a toast.
     */
    private static void assertRefused(Consumer<UniJSCallback> call) {
        JSONObject result = answer(call);
        assertEquals(false, result.get("success"));
        assertEquals(ShadowToast.getTextOfLatestToast(), result.get("error"));
    }

    @Test
    public void refusalsAnswerErrorAndShowToast() {
        assertRefused(callback -> component.setZoomValue(0.5f, callback));
        assertRefused(component::takePicture);
        assertRefused(component::startRecording);
        assertRefused(component::stopRecording);
        createSurface();
        answer(component::startRecording);
        assertRefused(component::takePicture);
        assertRefused(component::startRecording);
        assertEquals(6, ShadowToast.shownToastCount());
    }

    @Test
    public void takePictureSavesAndCopiesToDcim() {
        createSurface();
        camera().stopPreview(); // as a device does for the shot
        JSONObject result = answer(component::takePicture);
        // After the shot the component is expected to restart the preview.
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(true, result.get("success"));
        File picture = new File(result.getString("path"));
        // The name is JPEG_, an 8-digit group, a 6-digit group and a trailing number.
        assertTrue(picture.getName().matches("JPEG_\\d{8}_\\d{6}_\\d+\\.jpg"));
        assertEquals(activity.getExternalFilesDir(null), picture.getParentFile());
        assertTrue(picture.exists());
        assertEquals(picture.getPath(), fired.get("pictureTaken").get("path"));
        // A copy with the same name must appear in the public DCIM directory, and the first
        // broadcast asks the media scanner to scan that copy, not the original.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), picture.getName());
        assertTrue(copy.exists());
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(copy), scan.getData());
    }

    @Implements(Camera.class)
    public static class ShadowSlowCaptureCamera extends ShadowCamera {
        Camera.PictureCallback capturing;

        /** As a device: the JPEG comes later, and a second capture meanwhile fails. */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (capturing != null) {
                throw new RuntimeException("takePicture failed");
            }
            capturing = jpeg;
        }
    }

    @Test
    @Config(shadows = ShadowSlowCaptureCamera.class)
    public void pictureDuringCaptureIsRefused() {
        createSurface();
        JSONObject[] first = new JSONObject[1];
        component.takePicture(data -> first[0] = (JSONObject) data);
        // While the first capture is pending, a second call must answer with a refusal.
        assertRefused(component::takePicture);
        ((ShadowSlowCaptureCamera) Shadow.extract(camera())).capturing.onPictureTaken(new byte[0], camera());
        // Delivering the JPEG bytes, even an empty array, completes the first call with success.
        assertEquals(true, first[0].get("success"));
    }

    @Test
    public void startRecordingRecordsIntoExternalFiles() {
        createSurface();
        JSONObject result = answer(component::startRecording);
        assertEquals(true, result.get("success"));
        assertEquals("started", result.get("status"));
        File video = new File(result.getString("path"));
        // The name is MP4_, an 8-digit group, a 6-digit group and a trailing number.
        assertTrue(video.getName().matches("MP4_\\d{8}_\\d{6}_\\d+\\.mp4"));
        assertEquals(activity.getExternalFilesDir(null), video.getParentFile());
        assertEquals(video.getPath(), fired.get("recordStart").get("path"));
        // Recording unlocks the camera for MediaRecorder, which must be bound to that same camera
        // and write to the returned path.
        assertFalse(shadowOf(camera()).isLocked());
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertSame(camera(), recorder.getCamera());
        assertEquals(video.getPath(), recorder.getOutputPath());
    }

    @Implements(MediaRecorder.class)
    public static class ShadowFailingMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            throw new IllegalStateException("prepare failed");
        }
    }

    @Test
    @Config(shadows = ShadowFailingMediaRecorder.class)
    public void failedRecorderSetupIsReported() {
        createSurface();
        assertRefused(component::startRecording);
        // The failed start fires no recordStart and leaves nothing to stop, so stopRecording is
        // refused as well.
        assertFalse(fired.containsKey("recordStart"));
        assertRefused(component::stopRecording);
    }

    private MediaRecorder recorder() {
        // Reaches through the component's mRecorder to its MediaRecorder; null once recording has
        // stopped.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(component, "mRecorder"), "mMediaRecorder");
    }

    @Test
    public void stopRecordingCopiesVideoToMovies() throws Exception {
        createSurface();
        String path = answer(component::startRecording).getString("path");
        Files.write(new File(path).toPath(), new byte[] {1, 2, 3}); // as the device's recorder would
        JSONObject result = answer(component::stopRecording);
        assertEquals(true, result.get("success"));
        assertEquals("stopped", result.get("status"));
        assertEquals(path, result.get("path"));
        assertEquals(path, fired.get("recordEnd").get("path"));
        assertNull(recorder());
        // The copy in the public Movies directory keeps the name and all 3 bytes, and the first
        // broadcast points at it.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), new File(path).getName());
        assertEquals(3, copy.length());
        assertEquals(Uri.fromFile(copy), shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getData());
    }

    @Test
    public void surfaceAndActivityLifecycle() {
        createSurface();
        Camera camera = camera();
        SurfaceHolder newHolder = new ShadowSurfaceView.FakeSurfaceHolder();
        // A surface change must move the preview to the new holder and keep it running.
        component.surfaceChanged(newHolder, 0, 640, 480);
        assertSame(newHolder, shadowOf(camera).getPreviewDisplay());
        assertTrue(shadowOf(camera).isPreviewing());
        answer(component::startRecording);
        // Destroying the surface while recording stops the preview; pause and resume are only
        // called, and destroy must leave no MediaRecorder and release the camera.
        component.surfaceDestroyed(newHolder);
        assertFalse(shadowOf(camera).isPreviewing());
        component.onActivityPause();
        component.onActivityResume();
        component.onActivityDestroy();
        assertNull(recorder());
        assertTrue(shadowOf(camera).isReleased());
    }
}
