// Stand-in for the Weex engine of the uni-app host: a page element backed by one Android view.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.Map;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private final BasicComponentData mData;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
        mData = basicComponentData;
    }

    protected abstract T initComponentHostView(Context context);

    /** Called once by the host to make the view. */
    public void createView() {
        mHost = initComponentHostView(mInstance.getContext());
    }

    public T getHostView() {
        return mHost;
    }

    /** Called by the host when the element leaves the page. */
    public void destroy() {
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.fireEvent(mData.ref, type, params);
    }
}
