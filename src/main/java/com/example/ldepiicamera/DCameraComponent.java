/*
 * Hosts a camera preview inside a UniApp component and lets the page control it through JS methods
 * and events. initComponentHostView builds a FrameLayout holding a SurfaceView and registers this
 * class for its surface callbacks. Once the surface is valid, doAutoOpenCamera opens the back
 * camera, applies orientation, sizes, focus and zoom, starts the preview, and fires cameraReady or
 * cameraError. The JS methods share the mCamera instance and the isCameraOpened and isRecording
 * flags, and each refuses to act until the camera is open. Video work goes to a CameraRecorder,
 * and taken pictures are also copied to the gallery through MediaUtils.
 */
package com.example.ldepiicamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 相机组件（适配UniApp）：核心整合模块
 * 核心：
 * 1. 继承UniApp自定义组件，管理相机生命周期和视图
 * 2. 解耦视频录制逻辑至独立的CameraRecorder
 */
public class DCameraComponent extends UniComponent<FrameLayout> implements SurfaceHolder.Callback {
    private static final String TAG = "DCameraComponent";
    /**
     * Set while a recording runs; it blocks takePicture and a second startRecording, and
     * onActivityDestroy uses it to decide whether to stop the recorder.
     */
    private boolean isRecording = false;
    /**
     * A fraction of the camera's maximum zoom, normally 0 to 1; adjustZoom turns it into a zoom
     * index whenever the camera is opened or reconfigured.
     */
    private float currentZoom = 0f; // 当前缩放值（持久化setZoom设置）
    private String mScreenOrientation = "landscape"; // 屏幕方向
    /**
     * SurfaceView.setRotation gets this value in applyOrientationConfig: 90 for portrait, 0
     * otherwise.
     */
    private int mSurfaceRotation = 0; // SurfaceView旋转角度
    /**
     * Passed to Camera.setDisplayOrientation and to the recorder, and kept equal to
     * mSurfaceRotation by setScreenOrientation.
     */
    private int mCameraDisplayOrientation = 0; // 相机旋转角度
    private Camera mCamera; // 相机实例
    private Context mContext;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mHolder;
    private CameraRecorder mRecorder; // 相机录制器
    //初始化状态跟踪
    private boolean isCameraOpened = false; //相机是否已打开
    /**
     * Set by surfaceCreated or by a successful direct check in checkAndInitCamera, and cleared in
     * surfaceDestroyed.
     */
    private boolean isSurfaceCreated = false; //Surface是否已创建

    // -------------------------- 构造函数 --------------------------
    public DCameraComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        mContext = instance.getContext();
        Log.e(TAG, "创建Camera区域（构造函数）");
        // 检查Surface状态并尝试打开相机
        checkAndInitCamera();
    }

    // -------------------------- UniApp属性绑定（标准@UniComponentProp） --------------------------
    @UniComponentProp(name = "screenOrientation")
    public void setScreenOrientation(String orientation) {
        // A null value is ignored, and every value other than "portrait" selects landscape, so
        // "PORTRAIT" or a typo gives a 0 degree rotation.
        if (orientation == null) return;
        if ("portrait".equals(orientation)) {
            mScreenOrientation = "portrait";
            mSurfaceRotation = 90;
            mCameraDisplayOrientation = 90;
        } else {
            mScreenOrientation = "landscape";
            mSurfaceRotation = 0;
            mCameraDisplayOrientation = 0;
        }
        // Rotates the view now, and if the camera is already open it restarts the preview with the
        // new orientation and a re-matched preview size.
        applyOrientationConfig();
    }

    @UniComponentProp(name = "zoom")
    public void setZoom(float zoom) {
        // The value is stored as given, with no clamping. If the camera is closed,
        // setupCameraParameters applies it on the next open.
        this.currentZoom = zoom; // 存储到成员变量
        if (mCamera != null) {
            adjustZoom(); // 相机已打开，立即应用
        }
    }

    // -------------------------- 相机组件初始化与视图层级 --------------------------
    @Override
    protected FrameLayout initComponentHostView(Context context) {
        FrameLayout frameLayout = new FrameLayout(mContext);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // 创建并添加SurfaceView（相机预览层）
        mSurfaceView = new SurfaceView(mContext);
        mSurfaceView.setId(View.generateViewId());
        mHolder = mSurfaceView.getHolder();
        // 绑定SurfaceHolder回调
        mHolder.removeCallback(this); // 先移除旧回调（避免重复）
        mHolder.addCallback(this);   // 重新添加
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        frameLayout.addView(mSurfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // 初始化相机录制器（管理视频录制）
        if (mRecorder == null) {
            // The recorder is created once and then reused, so a rebuilt host view keeps the same
            // recorder.
            mRecorder = new CameraRecorder(mContext);
        }
        // 日志：确认视图初始化完成
        Log.d(TAG, "==========视图初始化完成，SurfaceView已创建===========");
        return frameLayout;
    }

    // 检查Surface状态，就绪时打开相机
    private void checkAndInitCamera() {
        // The camera opens here only when the surface is known to be ready; otherwise opening is
        // left to surfaceCreated.
        Log.d(TAG, "开始检查Surface状态：isSurfaceCreated=" + isSurfaceCreated);

        // 1. 如果Surface已存在，直接初始化相机
        if (isSurfaceCreated) {
            Log.d(TAG, "Surface已存在，直接初始化相机");
            doAutoOpenCamera();
            return;
        }

        // 2. 主动检查Surface有效性（确保SurfaceHolder已绑定）
        if (!isSurfaceCreated && mSurfaceView != null && mHolder != null) {
            Log.d(TAG, "Surface未创建，强制检查Surface状态");
            // 手动触发一次回调检查（模拟surfaceCreated逻辑）
            if (mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
                Log.d(TAG, "检测到有效Surface，触发初始化");
                isSurfaceCreated = true;
                doAutoOpenCamera();
            } else {
                Log.d(TAG, "Surface仍无效，等待回调触发");
            }
        }
    }

    // 相机缩放调整
    private void adjustZoom() {
        try {
            Camera.Parameters params = mCamera.getParameters();
            if (params.isZoomSupported()) {
                int maxZoom = params.getMaxZoom();
                // 根据currentZoom（JS设置的缩放值）调整
                int zoomIndex = (int) (currentZoom * maxZoom);
                params.setZoom(zoomIndex);
                mCamera.setParameters(params);
            }
        } catch (Exception e) {
            // Every failure is logged and swallowed here, including a null camera or an index
            // above maxZoom, so callers never see an exception from adjustZoom.
            Log.e(TAG, "调整缩放失败: " + e.getMessage());
        }
    }

    // 自动打开相机，并触发就绪/失败事件
    private void doAutoOpenCamera() {
        // The steps follow a fixed order: release any old instance, open, configure, attach the
        // holder, start the preview, then set the flag. A throw at any step sends cameraError and
        // leaves isCameraOpened false.
        try {
            // 释放已有相机实例（避免资源冲突）
            if (mCamera != null) {
                releaseCamera();
            }
            // 打开相机（默认后置）
            mCamera = Camera.open();
            setupCameraParameters();
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            isCameraOpened = true; // 标记相机已打开
            // 关键日志：确认初始化成功
            Log.d(TAG, "相机自动打开成功，当前分辨率：" +
                    mCamera.getParameters().getPictureSize().width + "x" +
                    mCamera.getParameters().getPictureSize().height);
            // 触发相机就绪事件（暴露给JS）
            Map<String, Object> readyEvent = new HashMap<>();
            Map<String, String> detail = new HashMap<>();
            detail.put("status", "ready");
            readyEvent.put("detail", detail);
            // The page receives {detail: {status: "ready"}}.
            fireEvent("cameraReady", readyEvent);

        } catch (Exception e) {
            Log.e(TAG, "自动打开相机失败", e);
            isCameraOpened = false;
            // 触发相机打开失败事件
            Map<String, Object> errorEvent = new HashMap<>();
            Map<String, String> detail = new HashMap<>();
            // The message may be null, for example after a NullPointerException.
            detail.put("error", e.getMessage());
            errorEvent.put("detail", detail);
            fireEvent("cameraError", errorEvent);
        }
    }

    // 释放相机资源
    private void releaseCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.setPreviewDisplay(null);
                mCamera.release();
            } catch (Exception e) {
                Log.e(TAG, "释放相机资源失败", e);
            } finally {
                // This sits in finally so the camera reference and the flag are reset even when
                // stopPreview or release throws, and a later open starts from a clean state.
                mCamera = null;
                isCameraOpened = false;
            }
        }
    }

    // -------------------------- JS交互方法（@UniJSMethod标准） --------------------------
    // 1. 设置相机缩放
    @UniJSMethod(uiThread = true)
    public void setZoomValue(float zoomValue, UniJSCallback callback) {
        if (!isCameraOpened || mCamera == null) {
            invokeErrorCallback(callback, "相机未打开，无法设置缩放");
            return;
        }
        // Out-of-range input is clamped to the 0 to 1 range: 1.7 becomes 1 and -0.2 becomes 0.
        if (zoomValue < 0) {
            zoomValue = 0;
        }
        if (zoomValue > 1) {
            zoomValue = 1;
        }
        this.currentZoom = zoomValue; // 存储到成员变量
        try {
            adjustZoom();
            // The success callback reports the clamped value under "currentZoom".
            invokeSuccessCallback(callback, "缩放设置成功，当前值：" + zoomValue, "currentZoom", this.currentZoom);
        } catch (Exception e) {
            String errorMsg = "缩放设置失败：" + e.getMessage();
            Log.e(TAG, errorMsg);
            invokeErrorCallback(callback, errorMsg);
        }
    }

    // 2. 拍照
    @UniJSMethod(uiThread = true)
    public void takePicture(UniJSCallback callback) {
        if (!isCameraOpened || mCamera == null) {
            invokeErrorCallback(callback, "相机未打开，无法拍照");
            return;
        }
        // Taking a picture is refused while a recording runs, because the recorder is using the
        // same camera.
        if (isRecording) {
            invokeErrorCallback(callback, "正在录制视频，无法拍照");
            return;
        }
        Log.d(TAG, "开始拍照");
        // Only the JPEG callback is passed; the shutter and raw callbacks are null. If saving
        // fails, the path is null and success is false.
        try {
            mCamera.takePicture(null, null, (data, camera) -> {
                // This runs once the JPEG bytes are ready. The path is the copy in app storage,
                // not the gallery copy, and it is null if the local write failed.
                String picturePath = savePicture(data);
                Map<String, Object> event = new HashMap<>();
                Map<String, Object> detail = new HashMap<>();
                detail.put("path", picturePath);
                event.put("detail", detail);
                fireEvent("pictureTaken", event);
                // 回调拍照结果到前端
                JSONObject result = new JSONObject();
                result.put("success", picturePath != null);
                result.put("path", picturePath);
                // The callback is invoked from inside the JPEG callback, so the page gets its
                // answer only after the file is saved, not when takePicture returns.
                callback.invoke(result);
                Log.d(TAG, "拍照成功，路径：" + picturePath);
                // 继续预览
                camera.startPreview();
            });
        } catch (RuntimeException e) {
            // A capture still in progress makes the camera throw; the page is told instead.
            invokeErrorCallback(callback, "拍照失败：" + e.getMessage());
        }
    }

    // 3. 开始录制
    @UniJSMethod(uiThread = true)
    public void startRecording(UniJSCallback callback) {
        if (!isCameraOpened || mCamera == null) {
            invokeErrorCallback(callback, "相机未打开，无法启动录制");
            return;
        }
        if (isRecording) {
            invokeErrorCallback(callback, "已在录制中，无需重复启动");
            return;
        }
        // 标记录制状态
        isRecording = true;
        // 创建视频文件
        String videoPath = createVideoFile();
        if (videoPath == null) {
            invokeErrorCallback(callback, "创建视频文件失败，无法启动录制");
            isRecording = false;
            return;
        }
        // 启动录制
        if (!mRecorder.startRecording(
                mCamera,
                mHolder.getSurface(),
                videoPath,
                mCameraDisplayOrientation,
                mScreenOrientation
        )) {
            isRecording = false;
            invokeErrorCallback(callback, "录制启动失败");
            return;
        }
        // 触发录制开始事件
        Map<String, Object> event = new HashMap<>();
        Map<String, Object> detail = new HashMap<>();
        detail.put("status", "started");
        detail.put("path", videoPath);
        event.put("detail", detail);
        fireEvent("recordStart", event);
        // 回调录制启动结果
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("status", "started");
        result.put("path", videoPath);
        callback.invoke(result);
        Log.d(TAG, "录制启动成功，路径：" + videoPath);
    }

    // 4. 停止录制
    @UniJSMethod(uiThread = true)
    public void stopRecording(UniJSCallback callback) {
        if (!isRecording || mRecorder == null) {
            invokeErrorCallback(callback, "未在录制中，无需停止");
            return;
        }
        // 停止录制
        isRecording = false;
        String videoPath = mRecorder.stopRecording();
        // 触发录制结束事件
        Map<String, Object> event = new HashMap<>();
        Map<String, Object> detail = new HashMap<>();
        detail.put("status", "stopped");
        detail.put("path", videoPath);
        event.put("detail", detail);
        fireEvent("recordEnd", event);
        // 回调录制停止结果
        JSONObject result = new JSONObject();
        // Success depends only on whether the recorder returned a path.
        result.put("success", videoPath != null);
        result.put("status", "stopped");
        result.put("path", videoPath);
        callback.invoke(result);
        Log.d(TAG, "录制停止成功，路径：" + videoPath);
    }

    // -------------------------- 文件操作 --------------------------
    private String savePicture(byte[] data) {
        // The JPEG bytes are written to app storage first and then copied to the gallery. A
        // gallery failure is only logged inside MediaUtils and does not change the returned path,
        // while any failure here returns null.
        try {
            // 创建临时文件
            File pictureFile = createImageFile();
            // 写入图片数据
            try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                fos.write(data);
            }

            // 保存到相册
            MediaUtils.saveImageToGallery(mContext, pictureFile);

            // 返回文件路径
            return pictureFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "保存照片失败: " + e.getMessage());
            return null;
        }
    }

    private File createImageFile() throws IOException {
        // 创建图片文件名
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // createTempFile appends a random part after this prefix and the yyyyMMdd_HHmmss stamp, so
        // two shots in the same second still get different names.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // If getExternalFilesDir returns null, createTempFile falls back to the default temporary
        // directory.
        File storageDir = mContext.getExternalFilesDir(null); // 应用外部文件目录

        // 创建临时文件
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Builds the same name pattern as createImageFile, but with an MP4_ prefix, and returns null
     * instead of throwing.
     */
    private String createVideoFile() {
        try {
            // 创建视频文件名
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String videoFileName = "MP4_" + timeStamp + "_";
            File storageDir = mContext.getExternalFilesDir(null); // 应用外部文件目录

            // 创建临时文件
            File videoFile = File.createTempFile(videoFileName, ".mp4", storageDir);
            return videoFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "创建视频文件失败: " + e.getMessage());
            return null;
        }
    }

    // -------------------------- 相机配置 --------------------------
    private void setupCameraParameters() {
        if (mCamera == null) return;
        Camera.Parameters params = mCamera.getParameters();
        // 设置旋转
        mCamera.setDisplayOrientation(mCameraDisplayOrientation);
        // 设置照片分辨率
        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        if (pictureSizes != null && !pictureSizes.isEmpty()) {
            // 选择最大分辨率
            Collections.sort(pictureSizes, (s1, s2) -> Long.compare((long) s2.width * s2.height, (long) s1.width * s1.height));
            Camera.Size largestSize = pictureSizes.get(0);
            params.setPictureSize(largestSize.width, largestSize.height);
        }
        // 设置JPEG质量与格式
        params.setJpegQuality(100);
        params.setPictureFormat(ImageFormat.JPEG);
        // 设置对焦模式
        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous picture focus is preferred, then auto focus. If neither is supported, the
        // focus mode is left unchanged.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // 设置预览尺寸
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        if (previewSizes != null && !previewSizes.isEmpty()) {
            // The host view size is read at this point. Before layout it is 0x0, which makes the
            // target ratio NaN, no size is skipped, and the smallest height wins.
            int viewWidth = getHostView().getWidth();
            int viewHeight = getHostView().getHeight();
            // 根据屏幕方向调整
            if ("portrait".equals(mScreenOrientation)) {
                // In portrait the width and height are swapped before matching, so a 1080x1920
                // view is matched as 1920x1080.
                int temp = viewWidth;
                viewWidth = viewHeight;
                viewHeight = temp;
            }
            Camera.Size bestPreviewSize = getOptimalPreviewSize(previewSizes, viewWidth, viewHeight);
            // bestPreviewSize is non-null here because the list is non-empty and the fallback loop
            // always picks an entry.
            params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        }
        mCamera.setParameters(params);
        // The stored zoom fraction is applied to the camera again after the parameters are set.
        adjustZoom(); // 应用当前缩放值
    }

    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        // This division can give NaN or Infinity for a zero height. Infinity makes every ratio
        // fail the tolerance, so only the height-only fallback can pick a size.
        double targetRatio = (double) w / h;
        if (sizes == null) return null;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        // 找到最接近的宽高比
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            // Sizes whose aspect ratio differs from the target by more than 0.1 are skipped. For a
            // 1920x1080 target (ratio 1.778), 640x480 (ratio 1.333) is skipped, and 1920x1080
            // beats 1280x720 because its height differs by 0 instead of 360.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - h) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - h);
            }
        }
        // 未找到时选择高度最接近的
        if (optimalSize == null) {
            // If no size is within the ratio tolerance, the choice falls back to the size whose
            // height is closest to the target, whatever its ratio.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return optimalSize;
    }

    private void applyOrientationConfig() {
        if (mSurfaceView != null) {
            mSurfaceView.setRotation(mSurfaceRotation);
        }
        if (isCameraOpened && mCamera != null) {
            try {
                // The preview is stopped before the orientation and parameters change and is
                // restarted afterwards. setupCameraParameters also picks a new preview size for
                // the swapped view dimensions.
                mCamera.stopPreview();
                mCamera.setDisplayOrientation(mCameraDisplayOrientation);
                setupCameraParameters();
                mCamera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, "应用横竖屏配置失败：" + e.getMessage());
            }
        }
    }

    // -------------------------- 工具方法 --------------------------
    private void invokeSuccessCallback(UniJSCallback callback, String msg, String key, Object value) {
        if (callback == null) return;
        try {
            // The page receives {success: true, message, <key>: value}.
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("message", msg);
            result.put(key, value);
            callback.invoke(result);
        } catch (Exception e) {
            Log.e(TAG, "带参数成功回调失败", e);
        }
    }

    private void invokeErrorCallback(UniJSCallback callback, String errorMsg) {
        if (callback == null) return;
        try {
            JSONObject error = new JSONObject();
            error.put("success", false);
            error.put("error", errorMsg);
            // Besides the {success: false, error} callback, each error is also shown to the user
            // as a short Toast.
            Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
            callback.invoke(error);
            Log.e(TAG, errorMsg);
        } catch (Exception e) {
            Log.e(TAG, "错误回调失败", e);
        }
    }

    // -------------------------- Surface生命周期 --------------------------
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "Surface创建完成，自动打开相机");
        // The camera is reopened on every surface creation. doAutoOpenCamera releases the previous
        // instance first, so returning to the page gets a fresh camera.
        mHolder = holder;
        isSurfaceCreated = true;
        doAutoOpenCamera(); // 直接调用自动打开方法
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // This only reattaches the preview to the holder after a size or format change. The
        // preview size is not chosen again here.
        if (isCameraOpened && mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, "Surface变化时重置预览失败: " + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes checkAndInitCamera wait for the next surfaceCreated or a
        // valid-surface check.
        isSurfaceCreated = false;
        // Only the preview stops here. The camera stays held until the next doAutoOpenCamera or
        // onActivityDestroy releases it.
        if (isCameraOpened && mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.e(TAG, "Surface销毁时停止预览失败: " + e.getMessage());
            }
        }
    }

    // -------------------------- 生命周期适配 --------------------------
    @Override
    public void onActivityResume() {
        // Only delegates to the parent, so the camera is not touched on resume.
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        // Only delegates to the parent, so the camera and any recording continue while paused.
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        // The page closes or the activity ends: a recording is stopped and saved, the camera freed.
        if (isRecording) {
            isRecording = false;
            // The path returned by the recorder is ignored here, and no recordEnd event is fired
            // for this stop.
            mRecorder.stopRecording();
        }
        releaseCamera();
        super.onActivityDestroy();
    }
}
