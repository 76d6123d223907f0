package com.example.ldepiicamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The start: plays the uni-app runtime and a page's JS on Robolectric, printing each event that
 * the component fires and each callback result. Run: mvn -B -q test -Dtest=DCameraExample
 */
@RunWith(RobolectricTestRunner.class)
public class DCameraExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance page = new UniSDKInstance(activity,
                (type, data) -> System.out.println("event " + type + " " + JSON.toJSONString(data)));

        // The runtime reads the registration and creates the component of the class it names.
        JSONObject plugin = JSON.parseObject(Files.readString(Path.of("src/main/assets/dcloud_uniplugins.json")))
                .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
        DCameraComponent camera = (DCameraComponent) Class.forName(plugin.getString("class"))
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(page, null, null);
        activity.setContentView(camera.createView());
        shadowOf(Looper.getMainLooper()).idle();

        // The platform creates the preview surface.
        SurfaceView surfaceView = (SurfaceView) camera.getHostView().getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        // The page's template properties, then its JS calls.
        camera.setScreenOrientation("portrait");
        camera.setZoom(0.5f);
        UniJSCallback print = result -> System.out.println("callback " + result);
        camera.setZoomValue(0.8f, print);
        camera.takePicture(print);
        camera.startRecording(print);
        camera.stopRecording(print);
        camera.stopRecording(print);
    }
}
