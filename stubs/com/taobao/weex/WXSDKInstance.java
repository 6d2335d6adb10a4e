// Stand-in for the Weex engine of the uni-app host: one page, which hears the components' events.
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** Hands an event of the component {@code ref} to the page; this stand-in has no page. */
    public void fireEvent(String ref, String type, Map<String, Object> data) {
    }
}
