/*
 * Copies a captured picture into the public DCIM directory, or a video into the public Movies
 * directory, under the same file name, then broadcasts a media-scanner request so gallery apps can
 * see the copy. Problems are logged and never thrown, so callers carry on whether or not the copy
 * succeeded.
 */
package com.example.ldepiicamera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class MediaUtils {

    private static final String TAG = "MediaUtils";
    // 保存图片到系统相册
    public static void saveImageToGallery(Context context, File pictureFile) {
        // A null context, a null file or a missing source file is logged and skipped.
        if (context == null || pictureFile == null || !pictureFile.exists()) {
            Log.e(TAG, "上下文为空或图片文件不存在");
            return;
        }

        try {
            // 系统公共DCIM目录
            File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (!dcimDir.exists()) {
                dcimDir.mkdirs();
            }

            // The gallery copy reuses the source file name, so copyFile replaces any earlier
            // gallery file with that name.
            File destFile = new File(dcimDir, pictureFile.getName());
            copyFile(pictureFile, destFile);

            // 通知系统更新相册
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile));
            // The scan broadcast names the copy's file URI so the media store indexes the new
            // image.
            context.sendBroadcast(intent);
            Log.d(TAG, "图片已保存到相册: " + destFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "保存图片到相册失败: " + e.getMessage());
        }
    }

    /**
     * Takes a path instead of a File and checks it in two steps: null first, then existence.
     */
    public static void saveVideoToGallery(Context context, String videoPath) {
        if (context == null || videoPath == null) {
            Log.e(TAG, "上下文为空或视频路径为空");
            return;
        }

        File videoFile = new File(videoPath);
        if (!videoFile.exists()) {
            Log.e(TAG, "视频文件不存在: " + videoPath);
            return;
        }

        try {
            // 系统公共Movies目录
            File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            if (!moviesDir.exists()) {
                moviesDir.mkdirs();
            }

            File destFile = new File(moviesDir, videoFile.getName());
            copyFile(videoFile, destFile);

            // 通知系统更新相册
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(destFile));
            context.sendBroadcast(intent);
            Log.d(TAG, "视频已保存到相册: " + destFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "保存视频到相册失败: " + e.getMessage());
        }
    }

    // 文件复制工具
    private static void copyFile(File src, File dst) throws IOException {
        // The destination's parent directory is created if needed, and any existing file is
        // deleted and recreated, so the copy always starts from an empty file.
        if (!dst.getParentFile().exists()) {
            dst.getParentFile().mkdirs();
        }

        if (dst.exists()) {
            dst.delete();
        }

        dst.createNewFile();

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // Transfers the whole source, from position 0 for inChannel.size() bytes, in one
            // channel call, and the finally block closes both channels.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null) inChannel.close();
            if (outChannel != null) outChannel.close();
        }
    }
}
