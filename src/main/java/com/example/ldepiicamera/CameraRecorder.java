/*
 * Records camera video to a given path with MediaRecorder and, after a successful stop, hands the
 * file to MediaUtils for the gallery. startRecording picks a stock camcorder profile whose aspect
 * ratio matches the camera preview, or falls back to fixed H.264/AAC settings. The recorder and
 * the current path are shared between start and stop, and releaseMediaRecorder clears the recorder
 * after every stop or failed start.
 */
package com.example.ldepiicamera;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;

import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class CameraRecorder extends UniModule {
	private static final String TAG = "DCameraComponent";
	private Context mContext;
	private MediaRecorder mMediaRecorder;
	private String currentVideoPath;

	public CameraRecorder(Context context) {
		this.mContext = context;
	}

	public boolean startRecording(Camera camera, Surface surface,String path,int degree,String orientation) {
		if (mMediaRecorder != null) {
			releaseMediaRecorder();
		}
		currentVideoPath = path;
		mMediaRecorder = new MediaRecorder();
		try {
			Camera.Parameters params = camera.getParameters();
			Camera.Size previewSize = params.getPreviewSize();
			float inputAspect;
			// Portrait flips the ratio, e.g. a 1280x720 preview gives 0.5625 instead of 1.78; the
			// profile search uses the same rule, so both sides compare alike.
			if (Objects.equals(orientation, "portrait")) {
				inputAspect = (float) previewSize.height / previewSize.width;
			} else {
				inputAspect = (float) previewSize.width / previewSize.height;
			}

			// The camera must be unlocked before MediaRecorder can take it; the catch block locks
			// it again if setup fails.
			camera.unlock();
			mMediaRecorder.setCamera(camera);

			// Sources must be set before the output format or profile, or MediaRecorder throws.
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			CamcorderProfile profile = getCompatibleCamcorderProfile(inputAspect,orientation);

			if (profile == null) {
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

				// Portrait too records landscape frames; the orientation hint turns them on playback.
				mMediaRecorder.setVideoSize(1280, 720);
				mMediaRecorder.setVideoFrameRate(15);
				mMediaRecorder.setVideoEncodingBitRate(2 * 1024 * 1024);
				mMediaRecorder.setAudioEncodingBitRate(128 * 1024);
				mMediaRecorder.setAudioSamplingRate(44100);
			} else {
				// setProfile applies format, encoders, size, frame rate and bit rates in one call.
				mMediaRecorder.setProfile(profile);
			}

			// 设置旋转角度
			mMediaRecorder.setOrientationHint(degree);

			File file = new File(path);
			// A stale file that cannot be deleted aborts the start through the catch, which
			// returns false.
			if (file.exists() && !file.delete()) {
				throw new IOException("无法删除已存在的输出文件");
			}
			mMediaRecorder.setOutputFile(path);
			mMediaRecorder.setPreviewDisplay(surface);

			mMediaRecorder.prepare();
			mMediaRecorder.start();
			Log.d(TAG, "开始录制视频: " + path);
			return true;

		} catch (Exception e) {
			Log.e(TAG, "录制准备失败: " + e.getMessage());
			if (camera != null) {
				try {
					camera.lock();
				} catch (Exception lockEx) {
					Log.w(TAG, "相机重新锁定失败", lockEx);
				}
			}
			releaseMediaRecorder();
			return false;
		}
	}

	// 支持不同方向的分辨率匹配
	private CamcorderProfile getCompatibleCamcorderProfile(float targetAspect,String orientation) {
		int[] qualities = {
				CamcorderProfile.QUALITY_720P,
				CamcorderProfile.QUALITY_480P,
				CamcorderProfile.QUALITY_CIF,
				CamcorderProfile.QUALITY_QVGA
		};

		// Qualities are tried from highest to lowest and the first within 0.1 of the target wins:
		// for 1.78, 720P at 1280x720 matches, while 480P at 720x480 gives 1.5 and is rejected.
		for (int quality : qualities) {
			try {
				if (CamcorderProfile.hasProfile(quality)) {
					CamcorderProfile profile = CamcorderProfile.get(quality);
					float profileAspect;
					if ("portrait".equals(orientation)) {
						profileAspect = (float) profile.videoFrameHeight / profile.videoFrameWidth;
					} else {
						profileAspect = (float) profile.videoFrameWidth / profile.videoFrameHeight;
					}
					if (Math.abs(profileAspect - targetAspect) < 0.1f) {
						return profile;
					}
				}
			} catch (Exception e) {
				Log.w(TAG, "不支持Profile " + quality, e);
			}
		}
		// Null makes startRecording use its fixed fallback settings.
		return null;
	}

	public String stopRecording() {
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.stop();
				// The gallery save runs only after stop succeeds; if either step throws, the path
				// is cleared.
				MediaUtils.saveVideoToGallery(mContext,currentVideoPath);
			} catch (Exception e) {
				Log.e(TAG, "停止录制失败: " + e.getMessage());
				currentVideoPath = null;
			} finally {
				releaseMediaRecorder();
			}
		}
		// Returns null when stop failed, else the last path, even when nothing was recording.
		return currentVideoPath;
	}

	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			// Reset returns the recorder to its idle state before its resources are freed.
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}
}
