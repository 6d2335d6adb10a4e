/*
 * Hosts a Hikvision player inside a Weex component whose view is a TextureView, and exposes it to
 * JavaScript. Through the exposed methods a page can start live or recorded streams, seek, pause
 * and resume, switch sound, take snapshots, record, and run a voice talk. Most calls run on a new
 * thread and answer the page's callback with {value, error}, where error is the exception message
 * or "". Player and talk status changes are posted to the main thread and fired as "player" and
 * "intercomClient" events carrying {detail: {playStatus, errorCode}}. destroy stops recording,
 * talk and playback.
 */
package uni.dcloud.io.kj_hikvideoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.alibaba.fastjson.JSONObject;
import com.hikvision.open.hikvideoplayer.HikVideoPlayer;
import com.hikvision.open.hikvideoplayer.HikVideoPlayerCallback;
import com.hikvision.open.hikvideoplayer.HikVideoPlayerFactory;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.File;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HikVideoPlayerWXComponent extends WXComponent<TextureView>
        implements HikVideoPlayerCallback, HikVideoPlayerCallback.VoiceTalkCallback,TextureView.SurfaceTextureListener {

    /**
     * Created once in the constructor; every JS method, the worker threads they start and destroy
     * all work on this same player instance.
     */
    private HikVideoPlayer mPlayer;
    /**
     * Bound to the main looper, so the status events below are fired from the UI thread even when
     * the callback that produced them ran on a worker or player thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    public HikVideoPlayerWXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        mPlayer = HikVideoPlayerFactory.provideHikVideoPlayer();
    }

    @Override
    protected TextureView initComponentHostView(Context context) {
        TextureView textureView = new TextureView(context);
        // The component is its own listener, but only onSurfaceTextureDestroyed has a body; the
        // texture is fetched on demand when a stream starts.
        textureView.setSurfaceTextureListener(this);
        return textureView;
    }

    @JSMethod
    public void startRealPlay(final String url, final JSCallback jsCallback){
        // The texture is read when the page calls this method, and TextureView returns null until
        // its surface is available, so the page must start playing only after the view is laid
        // out.
        mPlayer.setSurfaceTexture(getHostView().getSurfaceTexture());
        // The start call blocks until the stream opens or fails, so it runs off the JS thread; the
        // reply is sent from this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                String errMsg = "";
                try {
                    ret = mPlayer.startRealPlay(url, HikVideoPlayerWXComponent.this);
                }catch (Exception e) {
                        errMsg = e.getMessage();
                        e.printStackTrace();
                }

                    JSONObject result = new JSONObject();
                    result.put("value",ret);
                    result.put("error",errMsg);
                    // value is false both when the player refuses and when it throws; error is
                    // only filled in the second case.
                    jsCallback.invokeAndKeepAlive(result);

                // A failed start also raises a "player" event with status FAILED and the player's
                // last error code, so event listeners see the failure as well as the callback.
                if (!ret){
                    onPlayerStatus(Status.FAILED, mPlayer.getLastError());
                }

            }
        }).start();
    }


    // Converts "yyyy-MM-dd HH:mm:ss" into the ISO-8601 form with a fixed +08:00 offset; "" on failure.
    private String getTimeStr(String time){
        // Stays "" when parse throws, for instance on null or text that does not match the
        // pattern, and that "" is passed on to the player unchanged.
        String sResult = "";
        try {
            SimpleDateFormat parser=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date= parser.parse(time);
            // Parser and formatter both use the device's default zone, so the clock fields pass
            // through unchanged; +08:00 is literal text and is appended whatever that zone is.
            SimpleDateFormat isoFormatter=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000+08:00'");
            sResult = isoFormatter.format(date);
        }catch (Exception e){
            e.printStackTrace();
        }
        return sResult;
    }

    @JSMethod
    public void startPlayback(final String url,final String startTime,final String endTime, final JSCallback jsCallback){
        mPlayer.setSurfaceTexture(getHostView().getSurfaceTexture());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                String errMsg = "";
                try {

                    // Both bounds go through getTimeStr, so a malformed start or end time reaches
                    // the player as "" rather than failing here.
                    ret = mPlayer.startPlayback(url, getTimeStr(startTime), getTimeStr(endTime), HikVideoPlayerWXComponent.this);

                }catch (Exception e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();
                }
                JSONObject result = new JSONObject();
                result.put("value",ret);
                result.put("error",errMsg);
                jsCallback.invokeAndKeepAlive(result);
                if (!ret){
                    onPlayerStatus(Status.FAILED, mPlayer.getLastError());
                }

            }
        }).start();
    }


    @JSMethod
    public void seekToTime(final String time,final JSCallback jsCallback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                String errMsg = "";
                try {
                    // The position is an absolute time in the same "yyyy-MM-dd HH:mm:ss" form as
                    // startPlayback, converted the same way.
                    ret = mPlayer.seekAbsPlayback(getTimeStr(time), HikVideoPlayerWXComponent.this);
                }catch (Exception e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();

                }
                JSONObject result = new JSONObject();
                result.put("value",ret);
                result.put("error",errMsg);
                // Unlike the two start methods, a false result here reaches only the callback; no
                // "player" event is raised.
                jsCallback.invokeAndKeepAlive(result);
            }
        }).start();
    }

    @JSMethod
    public void stopPlay(final JSCallback jsCallback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                String errMsg = "";
                try {
                    // Only the stream stops here; recording and voice talk are left to stopRecord
                    // and stopVoiceIntercom.
                    ret = mPlayer.stopPlay();
                }catch (Exception e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();

                }
                JSONObject result = new JSONObject();
                result.put("value",ret);
                result.put("error",errMsg);
                jsCallback.invokeAndKeepAlive(result);
            }
        }).start();
    }

    @JSMethod
    public void pause(final JSCallback jsCallback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                String errMsg = "";
                try {
                    ret = mPlayer.pause();
                }catch (Exception e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();

                }
                JSONObject result = new JSONObject();
                result.put("value",ret);
                result.put("error",errMsg);
                jsCallback.invokeAndKeepAlive(result);
            }
        }).start();
    }

    @JSMethod
    public void resume(final JSCallback jsCallback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                String errMsg = "";
                try {
                    ret = mPlayer.resume();
                }catch (Exception e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();

                }
                JSONObject result = new JSONObject();
                result.put("value",ret);
                result.put("error",errMsg);
                jsCallback.invokeAndKeepAlive(result);
            }
        }).start();
    }



    @JSMethod
    public void enableSound(final boolean isSound,final JSCallback jsCallback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                String errMsg = "";
                try {
                    // true enables sound and false disables it; the player's own boolean is
                    // returned as value.
                    ret = mPlayer.enableSound(isSound);
                }catch (Exception e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();

                }
                JSONObject result = new JSONObject();
                result.put("value",ret);
                result.put("error",errMsg);
                jsCallback.invokeAndKeepAlive(result);
            }
        }).start();
    }

    @JSMethod
    public void setHardDecodePlay(final boolean enable) {
        try {
            // Runs synchronously with no callback, and any exception is only logged, so the page
            // gets no sign of failure.
            mPlayer.setHardDecodePlay(enable);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @JSMethod
    public void setSmartDetect(final boolean enable){
        try {
            mPlayer.setSmartDetect(enable);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @JSMethod
    public void getOSDTime(final JSCallback jsCallback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String errMsg = "";
                String strOSDTime = "";
                try {
                    // The value is taken as epoch milliseconds and formatted in the device's
                    // default zone with the pattern getTimeStr parses, so the string can be passed
                    // straight back to seekToTime.
                    long osdTime = mPlayer.getOSDTime();
                    Date date = new Date(osdTime);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    strOSDTime = simpleDateFormat.format(date);
                }catch (Exception e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();

                }
                JSONObject result = new JSONObject();
                result.put("value",strOSDTime);
                result.put("error",errMsg);
                jsCallback.invokeAndKeepAlive(result);
            }
        }).start();
    }

    /**
     * Runs on the calling thread, not a worker. Expects "filePath" and "fileName" string entries;
     * a non-string value is caught and leaves that part "", a missing fileName gives the name "null",
     * and a missing filePath is answered as a failure.
     */
    @JSMethod
    public void capturePicture(HashMap hashMap, final JSCallback jsCallback){
        String fileName = "";
        String filePath = "";
        try {
            filePath = (String) hashMap.get("filePath");
            fileName = (String) hashMap.get("fileName");

        } catch (Exception e){
            e.printStackTrace();
        }

        boolean ret = false;
        String errMsg = "";
        try {
            // A null filePath makes this constructor throw, which is how a missing filePath ends
            // as value false with the exception message.
            File dir =new File(filePath);
            if(!dir.exists()) {
                // Creates missing parent folders so the player can write directly to the joined
                // path.
                dir.mkdirs();
            }

            // For example, filePath "dir" and fileName "a.jpg" give "dir/a.jpg".
            String pathName = filePath + "/" + fileName;
            ret = mPlayer.capturePicture(pathName);

        }catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();

        }
        JSONObject result = new JSONObject();
        result.put("value",ret);
        result.put("error",errMsg);
        jsCallback.invokeAndKeepAlive(result);
    }

    /**
     * Takes the same "filePath" and "fileName" entries as capturePicture, with the same defaults
     * on missing or non-string values, and also runs on the calling thread.
     */
    @JSMethod
    public void startRecord(HashMap hashMap, final JSCallback jsCallback){
        String fileName = "";
        String filePath = "";
        try {
            filePath = (String) hashMap.get("filePath");
            fileName = (String) hashMap.get("fileName");

        } catch (Exception e){
            e.printStackTrace();
        }

        boolean ret = false;
        String errMsg = "";
        try {
            File dir =new File(filePath);
            if(!dir.exists()) {
                dir.mkdirs();
            }

            String pathName = filePath + "/" + fileName;
            ret = mPlayer.startRecord(pathName);

        }catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();

        }
        JSONObject result = new JSONObject();
        result.put("value",ret);
        result.put("error",errMsg);
        jsCallback.invokeAndKeepAlive(result);
    }

    @JSMethod
    public void stopRecord(final JSCallback jsCallback){

        boolean ret = false;
        String errMsg = "";
        try {
            // Runs on the calling thread, like startRecord, so the reply arrives before this
            // method returns.
            ret = mPlayer.stopRecord();
        }catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();

        }
        JSONObject result = new JSONObject();
        result.put("value",ret);
        result.put("error",errMsg);
        jsCallback.invokeAndKeepAlive(result);
    }

    @JSMethod
    public void startVoiceIntercom(final String url, final  JSCallback jsCallback){

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                String errMsg = "";
                try {
                    // Later talk state changes arrive through onTalkStatus as "intercomClient"
                    // events; a false result here only reaches the callback.
                    ret = mPlayer.startVoiceTalk(url, HikVideoPlayerWXComponent.this);
                }catch (Exception e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();

                }
                JSONObject result = new JSONObject();
                result.put("value",ret);
                result.put("error",errMsg);
                jsCallback.invokeAndKeepAlive(result);
            }
        }).start();
    }

    @JSMethod
    public void stopVoiceIntercom(final JSCallback jsCallback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                String errMsg = "";
                try {
                    ret = mPlayer.stopVoiceTalk();
                }catch (Exception e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();

                }
                JSONObject result = new JSONObject();
                result.put("value",ret);
                result.put("error",errMsg);
                jsCallback.invokeAndKeepAlive(result);
            }
        }).start();
    }

    @Override
    public void onTalkStatus(Status status, int errorCode) {
        String errCode = "";

        try {
            // -1 is kept as "-1"; any other code becomes hex after a literal "0x0" prefix, so 255
            // gives "0x0ff" and -2 gives "0x0fffffffe", because %x prints a negative int in two's
            // complement.
            if(errorCode == -1) {
                errCode = "-1";
            } else {
                errCode = String.format("0x0%x", errorCode);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        final Map<String,Object> result = new HashMap<>();
        final Map<String,Object> detail = new HashMap<>();
        // The enum constant's name, not an ordinal, is sent so the page can compare against fixed
        // strings.
        detail.put("playStatus",status.name());
        detail.put("errorCode",errCode);
        result.put("detail" ,detail);
        // Callbacks may come from a library thread, so firing is deferred to the main thread; an
        // exception while firing is logged and dropped.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    fireEvent("intercomClient",result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called by the player as stream status changes, and directly by startRealPlay and
     * startPlayback on their worker threads when a start fails.
     */
    @Override
    public void onPlayerStatus(Status status, int errorCode) {

        String errCode = "";

        try {
            if(errorCode == -1) {
                errCode = "-1";
            } else {
                errCode = String.format("0x0%x", errorCode);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        final Map<String,Object> result = new HashMap<>();
        final Map<String,Object> detail = new HashMap<>();
        detail.put("playStatus",status.name());
        detail.put("errorCode",errCode);
        result.put("detail" ,detail);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    fireEvent("player",result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    // The page is gone: ends the recording, the talk and the stream that it left running.
    @Override
    public void destroy() {
        // All three stops share one try, so if an earlier stop throws, the later ones are skipped,
        // but super.destroy still runs.
        try {
            mPlayer.stopRecord();
            mPlayer.stopVoiceTalk();
            mPlayer.stopPlay();
        } catch (Exception e){
            e.printStackTrace();
        }
        super.destroy();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Returning true lets the view release the SurfaceTexture when it detaches.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    /**
     * Reads the default-charset bytes as one unsigned big-endian number and prints it in hex, so
     * leading zero nibbles drop: "A" (0x41) gives "41", "\n" (0x0a) gives "a", and "" gives "0".
     */
    public static String  str2HexStr(String str){
        byte[] baKeyword = str.getBytes();
        BigInteger aKeyword = new BigInteger(1,baKeyword);
        return aKeyword.toString(16);
    }
}
