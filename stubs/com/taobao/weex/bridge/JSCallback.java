// Stand-in for the Weex engine of the uni-app host: a page JS callback.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invokeAndKeepAlive(Object data);
}
