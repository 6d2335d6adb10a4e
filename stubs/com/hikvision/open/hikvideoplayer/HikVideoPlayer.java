// Stand-in for the camera player SDK: one player of a camera's live and recorded streams.
package com.hikvision.open.hikvideoplayer;

import android.graphics.SurfaceTexture;

public interface HikVideoPlayer {
    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    boolean startRealPlay(String url, HikVideoPlayerCallback callback);

    boolean startPlayback(String url, String startTime, String endTime, HikVideoPlayerCallback callback);

    boolean seekAbsPlayback(String time, HikVideoPlayerCallback callback);

    boolean stopPlay();

    boolean pause();

    boolean resume();

    boolean enableSound(boolean enable);

    void setHardDecodePlay(boolean enable);

    void setSmartDetect(boolean enable);

    long getOSDTime();

    boolean capturePicture(String path);

    boolean startRecord(String path);

    boolean stopRecord();

    boolean startVoiceTalk(String url, HikVideoPlayerCallback.VoiceTalkCallback callback);

    boolean stopVoiceTalk();

    int getLastError();
}
