/*
 * Checks MediaUtils, which copies a picture into the public DCIM directory and a video into the
 * public Movies directory, then broadcasts a media-scanner request for each copy. Sources are
 * two-byte files in the app's external files directory. The tests compare the copied bytes and the
 * order and data of the broadcasts. Missing files and null arguments are expected to do nothing:
 * no copy and no broadcast.
 */
package com.example.ldepiicamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Writes the bytes 7 and 8 so each copy can be compared byte for byte.
     */
    private File source(String name) throws Exception {
        File file = new File(context.getExternalFilesDir(null), name);
        Files.write(file.toPath(), new byte[] {7, 8});
        return file;
    }

    private static File publicDir(String type) {
        return Environment.getExternalStoragePublicDirectory(type);
    }

    @Test
    public void copiesIntoGalleryAndAsksForScan() throws Exception {
        // The image call takes a File and the video call a path string; the scan requests are
        // expected in call order, image first.
        MediaUtils.saveImageToGallery(context, source("a.jpg"));
        MediaUtils.saveVideoToGallery(context, source("b.mp4").getPath());
        File image = new File(publicDir(Environment.DIRECTORY_DCIM), "a.jpg");
        File video = new File(publicDir(Environment.DIRECTORY_MOVIES), "b.mp4");
        assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(image.toPath()));
        assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(video.toPath()));
        List<Intent> scans = shadowOf(context).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scans.get(0).getAction());
        assertEquals(Uri.fromFile(image), scans.get(0).getData());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scans.get(1).getAction());
        assertEquals(Uri.fromFile(video), scans.get(1).getData());
    }

    @Test
    public void ignoresMissingInput() {
        File missing = new File(context.getExternalFilesDir(null), "gone.jpg");
        MediaUtils.saveImageToGallery(context, missing);
        MediaUtils.saveImageToGallery(null, missing);
        MediaUtils.saveImageToGallery(context, null);
        MediaUtils.saveVideoToGallery(context, missing.getPath());
        MediaUtils.saveVideoToGallery(context, null);
        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
        assertFalse(new File(publicDir(Environment.DIRECTORY_DCIM), "gone.jpg").exists());
    }
}
