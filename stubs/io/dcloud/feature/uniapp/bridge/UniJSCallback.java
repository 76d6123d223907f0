// Stand-in for the uni-app SDK (served by no registry): the page's callback for a JS method call.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
