// Stand-in for the camera player SDK: readies the library and makes players.
package com.hikvision.open.hikvideoplayer;

public final class HikVideoPlayerFactory {
    static boolean sInitialized;

    private HikVideoPlayerFactory() {
    }

    public static void initLib(String appKey, boolean printLog) {
        sInitialized = true;
    }

    public static HikVideoPlayer provideHikVideoPlayer() {
        return new HikVideoPlayerImpl();
    }
}
