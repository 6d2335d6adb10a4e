// Stand-in for the camera player SDK's player: it opens no connection and draws nothing, but keeps
// the state that decides each call's answer, with error codes of its own for getLastError().
package com.hikvision.open.hikvideoplayer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;

class HikVideoPlayerImpl implements HikVideoPlayer {
    static final int ERROR_NOT_INITIALIZED = 0x10;
    static final int ERROR_BAD_URL = 0x11;
    static final int ERROR_BAD_TIME = 0x12;
    static final int ERROR_WRONG_STATE = 0x13;
    static final int ERROR_FILE = 0x14;

    private enum Mode { STOPPED, LIVE, PLAYBACK }

    private SurfaceTexture mSurfaceTexture;
    private Mode mMode = Mode.STOPPED;
    private boolean mPaused;
    private boolean mSound;
    private boolean mHardDecode;
    private boolean mSmartDetect;
    private boolean mTalking;
    private long mBegin;
    private long mEnd;
    private long mPosition;
    private OutputStream mRecord;
    private int mLastError;

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
    }

    @Override
    public boolean startRealPlay(String url, HikVideoPlayerCallback callback) {
        if (!canStart(url)) {
            return false;
        }
        play(Mode.LIVE, callback);
        return true;
    }

    @Override
    public boolean startPlayback(String url, String startTime, String endTime, HikVideoPlayerCallback callback) {
        if (!canStart(url)) {
            return false;
        }
        long begin = parse(startTime);
        long end = parse(endTime);
        if (begin < 0 || end < 0 || begin >= end) {
            return fail(ERROR_BAD_TIME);
        }
        mBegin = begin;
        mEnd = end;
        mPosition = begin;
        play(Mode.PLAYBACK, callback);
        return true;
    }

    @Override
    public boolean seekAbsPlayback(String time, HikVideoPlayerCallback callback) {
        if (mMode != Mode.PLAYBACK) {
            return fail(ERROR_WRONG_STATE);
        }
        long position = parse(time);
        if (position < mBegin || position > mEnd) {
            return fail(ERROR_BAD_TIME);
        }
        mPosition = position;
        return true;
    }

    @Override
    public boolean stopPlay() {
        if (mMode == Mode.STOPPED) {
            return fail(ERROR_WRONG_STATE);
        }
        if (mRecord != null) {
            stopRecord();
        }
        mMode = Mode.STOPPED;
        mPaused = false;
        return true;
    }

    @Override
    public boolean pause() {
        if (mMode == Mode.STOPPED || mPaused) {
            return fail(ERROR_WRONG_STATE);
        }
        mPaused = true;
        return true;
    }

    @Override
    public boolean resume() {
        if (!mPaused) {
            return fail(ERROR_WRONG_STATE);
        }
        mPaused = false;
        return true;
    }

    @Override
    public boolean enableSound(boolean enable) {
        if (mMode == Mode.STOPPED) {
            return fail(ERROR_WRONG_STATE);
        }
        mSound = enable;
        return true;
    }

    @Override
    public void setHardDecodePlay(boolean enable) {
        mHardDecode = enable;
    }

    @Override
    public void setSmartDetect(boolean enable) {
        mSmartDetect = enable;
    }

    @Override
    public long getOSDTime() {
        if (mMode == Mode.LIVE) {
            return System.currentTimeMillis();
        }
        return mMode == Mode.PLAYBACK ? mPosition : -1;
    }

    @Override
    public boolean capturePicture(String path) {
        if (mMode == Mode.STOPPED) {
            return fail(ERROR_WRONG_STATE);
        }
        Bitmap picture = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.DKGRAY);
        try (OutputStream out = new FileOutputStream(path)) {
            return picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return fail(ERROR_FILE);
        }
    }

    @Override
    public boolean startRecord(String path) {
        if (mMode == Mode.STOPPED || mRecord != null) {
            return fail(ERROR_WRONG_STATE);
        }
        try {
            mRecord = new FileOutputStream(path);
            return true;
        } catch (IOException e) {
            return fail(ERROR_FILE);
        }
    }

    @Override
    public boolean stopRecord() {
        if (mRecord == null) {
            return fail(ERROR_WRONG_STATE);
        }
        try {
            mRecord.close();
            return true;
        } catch (IOException e) {
            return fail(ERROR_FILE);
        } finally {
            mRecord = null;
        }
    }

    @Override
    public boolean startVoiceTalk(String url, HikVideoPlayerCallback.VoiceTalkCallback callback) {
        if (!canStart(url)) {
            return false;
        }
        mTalking = true;
        callback.onTalkStatus(HikVideoPlayerCallback.Status.SUCCESS, 0);
        return true;
    }

    @Override
    public boolean stopVoiceTalk() {
        if (!mTalking) {
            return fail(ERROR_WRONG_STATE);
        }
        mTalking = false;
        return true;
    }

    @Override
    public int getLastError() {
        return mLastError;
    }

    private boolean canStart(String url) {
        if (!HikVideoPlayerFactory.sInitialized) {
            return fail(ERROR_NOT_INITIALIZED);
        }
        try {
            URI uri = new URI(url);
            if (uri.getScheme() != null && uri.getHost() != null) {
                return true;
            }
        } catch (Exception e) {
            // falls through to the failure below
        }
        return fail(ERROR_BAD_URL);
    }

    private void play(Mode mode, HikVideoPlayerCallback callback) {
        mMode = mode;
        mPaused = false;
        callback.onPlayerStatus(HikVideoPlayerCallback.Status.SUCCESS, 0);
    }

    /** Epoch ms of a time in the form the component sends, or -1. */
    private static long parse(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(time).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    private boolean fail(int error) {
        mLastError = error;
        return false;
    }
}
