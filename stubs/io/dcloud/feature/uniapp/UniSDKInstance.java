// Stand-in for the uni-app SDK (served by no registry): the page instance that a component lives on.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

public class UniSDKInstance {
    private final Context mContext;
    private final BiConsumer<String, Map<String, Object>> mPage;

    /** @param page receives each event that a component fires: its type and its data */
    public UniSDKInstance(Context context, BiConsumer<String, Map<String, Object>> page) {
        mContext = context;
        mPage = page;
    }

    public Context getContext() {
        return mContext;
    }

    /** Hands an event on to the page. */
    public void fireEvent(String type, Map<String, Object> data) {
        mPage.accept(type, data);
    }
}
