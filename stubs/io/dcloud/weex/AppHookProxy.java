// Stand-in for the uni-app host: the hook that the runtime calls once at app start.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
