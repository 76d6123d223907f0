/*
 * Checks under Robolectric how CameraRecorder sets up a MediaRecorder from a camera: which video
 * size and encoders it picks, what it does with the output path, and how it cleans up when setup
 * fails. Each test drives startRecording and stopRecording on one recorder built on the test
 * application. It reads the recorder's private mMediaRecorder field to inspect the shadow state.
 * Camera info and camcorder profiles registered part way through a test change what later
 * startRecording calls in that test choose.
 */
package com.example.ldepiicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CameraRecorderTest {
    /**
     * JUnit builds a new test instance for every test, so each test gets its own recorder and
     * camera.
     */
    private final CameraRecorder recorder = new CameraRecorder(RuntimeEnvironment.getApplication());
    private final Camera camera = Camera.open(); // previews at 640x480

    /**
     * Builds paths under the application's external files directory, the same directory the
     * component records into.
     */
    private String newPath(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name).getPath();
    }

    /**
     * Reads the private field by name, so renaming mMediaRecorder breaks these tests; null means
     * no MediaRecorder is held.
     */
    private MediaRecorder mediaRecorder() {
        return ReflectionHelpers.getField(recorder, "mMediaRecorder");
    }

    @Test
    public void usesProfileMatchingPreviewElseFallback() {
        // With no camera info or camcorder profile registered, the recorder is expected to fall
        // back to 1280x720 H.264 with AAC audio; rotation 90 and portrait do not swap width and
        // height.
        recorder.startRecording(camera, null, newPath("a.mp4"), 90, "portrait");
        ShadowMediaRecorder fallback = shadowOf(mediaRecorder());
        assertEquals(1280, fallback.getVideoWidth());
        assertEquals(720, fallback.getVideoHeight());
        assertEquals(MediaRecorder.VideoEncoder.H264, fallback.getVideoEncoder());
        assertEquals(MediaRecorder.AudioEncoder.AAC, fallback.getAudioEncoder());
        recorder.stopRecording();
        // Stopping clears the MediaRecorder (see the next test), so this start builds a new one
        // and still gets the fallback size.
        recorder.startRecording(camera, null, newPath("b.mp4"), 0, "landscape");
        assertEquals(1280, shadowOf(mediaRecorder()).getVideoWidth());
        recorder.stopRecording();

        // With a back camera that has a 720p and a 480p profile, the recorder should pick the
        // profile whose size matches the 640x480 preview rather than the larger one.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Arguments in order: camera id 0, quality, MPEG-4 container, H.264 at 4 Mbit/s and 30
        // fps, 1280x720, then AAC audio at 128 kbit/s, 44.1 kHz, one channel.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_720P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                4000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 44100, 1));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 128000, 44100, 1));
        recorder.startRecording(camera, null, newPath("c.mp4"), 0, "landscape");
        ShadowMediaRecorder profiled = shadowOf(mediaRecorder());
        assertEquals(640, profiled.getVideoWidth());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, profiled.getState());
    }

    @Test
    public void replacesFileAtOutputPathAndStopReturnsPath() throws Exception {
        // The shadow MediaRecorder never creates the output file, so this stale file being gone
        // after start shows that startRecording deleted it.
        String path = newPath("old.mp4");
        Files.write(new File(path).toPath(), new byte[] {1});
        recorder.startRecording(camera, null, path, 0, "landscape");
        assertFalse(new File(path).exists());
        assertEquals(path, shadowOf(mediaRecorder()).getOutputPath());
        // stopRecording returns the path it recorded to and drops the MediaRecorder, leaving the
        // field null.
        assertEquals(path, recorder.stopRecording());
        assertNull(mediaRecorder());
    }

    /**
     * Replaces Camera.lock to record whether it was called, so a test can check that a failed
     * setup takes the camera back from MediaRecorder.
     */
    @Implements(Camera.class)
    public static class ShadowRelockingCamera extends ShadowCamera {
        boolean relocked;

        @Implementation
        protected void lock() {
            relocked = true;
        }
    }

    @Test
    @Config(shadows = ShadowRelockingCamera.class)
    public void failedSetupRelocksCameraAndLeavesNoRecorder() throws Exception {
        // A directory that holds a file sits at the output path, so setup cannot use it;
        // startRecording must then return false, relock the camera and keep no MediaRecorder.
        File folder = new File(newPath("busy.mp4"));
        assertTrue(new File(folder, "inside").mkdirs());
        assertFalse(recorder.startRecording(camera, null, folder.getPath(), 0, "landscape"));
        assertTrue(((ShadowRelockingCamera) Shadow.extract(camera)).relocked);
        assertNull(mediaRecorder());
    }
}
