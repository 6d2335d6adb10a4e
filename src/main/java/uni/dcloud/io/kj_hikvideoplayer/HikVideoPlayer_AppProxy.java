/*
 * Initialises the Hikvision player library when the host application is created, before components
 * ask its factory for players.
 */
package uni.dcloud.io.kj_hikvideoplayer;

import android.app.Application;

import com.hikvision.open.hikvideoplayer.HikVideoPlayerFactory;

import io.dcloud.weex.AppHookProxy;

public class HikVideoPlayer_AppProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {
        HikVideoPlayerFactory.initLib(null, false);
    }
}
