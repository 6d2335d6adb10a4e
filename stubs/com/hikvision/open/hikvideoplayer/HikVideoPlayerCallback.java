// Stand-in for the camera player SDK: how a player reports its status.
package com.hikvision.open.hikvideoplayer;

public interface HikVideoPlayerCallback {
    void onPlayerStatus(Status status, int errorCode);

    enum Status { SUCCESS, FAILED }

    interface VoiceTalkCallback {
        void onTalkStatus(Status status, int errorCode);
    }
}
