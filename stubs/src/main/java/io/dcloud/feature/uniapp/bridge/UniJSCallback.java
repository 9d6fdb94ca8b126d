// Stand-in for the uni-app runtime's JS callback: the host hands one to each module call.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers once; the runtime then drops the callback. */
    void invoke(Object data);

    /** Answers and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
