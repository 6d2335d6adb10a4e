/*
 * Drives HikVideoPlayerWXComponent through PluginHost the way page JS would, and compares the
 * exact lines printed for each call: a "callback" line for each JS answer and an "event" line for
 * each fired event. @Before starts the plug-in and opens a new page for every test. The helpers
 * build the expected lines in the same fastjson shape the host prints, so key order and spacing
 * must match exactly. Player state is read by reflection on private fields of the component and of
 * HikVideoPlayerImpl, whose error codes (0x10 not initialised, 0x11 bad URL, 0x12 bad time) show
 * up in FAILED events. Calls on one host share one player, so a test starts playing before it
 * captures, records or stops.
 */
package uni.dcloud.io.kj_hikvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.TextureView;

import com.alibaba.fastjson.JSON;
import com.hikvision.open.hikvideoplayer.HikVideoPlayerCallback.Status;
import com.hikvision.open.hikvideoplayer.HikVideoPlayerFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HikVideoPlayerWXComponentTest {
    /**
     * Has both a scheme and a host, which is what HikVideoPlayerImpl.canStart checks before any
     * start can succeed.
     */
    private static final String LIVE = "rtsp://camera.example/live";
    /**
     * BEGIN and END are in the "yyyy-MM-dd HH:mm:ss" form the page sends; they lie one hour apart,
     * and the player rejects a playback whose start is not before its end.
     */
    private static final String BEGIN = "2021-03-04 05:00:00";
    private static final String END = "2021-03-04 06:00:00";

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so pictures and records
     * written by one test never meet another's.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private PluginHost host;
    private HikVideoPlayerWXComponent component;

    /**
     * Runs the hooks class first, then opens a new page, so every test gets its own component and
     * player with no state left over from another test.
     */
    @Before
    public void startPlugin() throws Exception {
        PluginHost.start(app);
        host = new PluginHost(app);
        component = (HikVideoPlayerWXComponent) host.component;
    }

    /**
     * Expected text of a JS answer as PluginHost prints it; the value goes through the same
     * fastjson encoding, so a String such as BEGIN appears quoted and true appears bare.
     */
    private static List<String> answer(String method, Object value) {
        return Collections.singletonList("callback " + method + " {\"error\":\"\",\"value\":" + JSON.toJSONString(value) + "}");
    }

    /**
     * The answer comes before the event in the expected list, so a test built on this pins that
     * order as well as both lines.
     */
    private static List<String> answerAndEvent(String method, boolean value, String type, String status, String code) {
        return Arrays.asList(answer(method, value).get(0), event(type, status, code));
    }

    /**
     * errorCode is compared as text: a code of 0 is expected as "0x00" and -1 as "-1".
     */
    private static String event(String type, String status, String code) {
        return "event " + type + " {\"detail\":{\"playStatus\":\"" + status + "\",\"errorCode\":\"" + code + "\"}}";
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, so the named
     * field must be declared there, as mPlayer is on the component and mHardDecode on
     * HikVideoPlayerImpl.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Builds the map argument of capturePicture and startRecord; the values are Object so a test
     * can pass a number or null where a String belongs.
     */
    private static Map<String, Object> file(Object filePath, Object fileName) {
        Map<String, Object> map = new HashMap<>();
        map.put("filePath", filePath);
        map.put("fileName", fileName);
        return map;
    }

    /**
     * A live start answers true and is followed by a SUCCESS event with code 0, shown as "0x00".
     */
    private void startLive() throws Exception {
        assertEquals(answerAndEvent("startRealPlay", true, "player", "SUCCESS", "0x00"), host.call("startRealPlay", LIVE));
    }

    @Test
    public void pluginStartReadiesThePlayerAndComponentHasListenedTextureView() throws Exception {
        // Clearing the factory's static flag makes the library look never readied, so a page made
        // after this gets a FAILED start with code 0x10, formatted "0x010".
        Field initialized = HikVideoPlayerFactory.class.getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        host = new PluginHost(app);
        assertEquals(answerAndEvent("startRealPlay", false, "player", "FAILED", "0x010"), host.call("startRealPlay", LIVE));

        // Running the hooks class again is what lets the next page's live start succeed.
        PluginHost.start(app);
        host = new PluginHost(app);
        // The host view is a TextureView, and the component itself is its surface listener.
        TextureView view = (TextureView) host.component.getHostView();
        assertSame(host.component, view.getSurfaceTextureListener());
        assertTrue(field(host.component, "mPlayer") != null);
        startLive();
    }

    @Test
    public void liveView() throws Exception {
        startLive();
    }

    @Test
    public void playbackGivesThePlayerTheConvertedTimes() throws Exception {
        // The player gets times parsed in its own ISO form, and getOSDTime reports the start
        // position back in the page's form, so BEGIN round-trips unchanged.
        assertEquals(answerAndEvent("startPlayback", true, "player", "SUCCESS", "0x00"), host.call("startPlayback", LIVE, BEGIN, END));
        assertEquals(answer("getOSDTime", BEGIN), host.call("getOSDTime"));
    }

    @Test
    public void seekDuringPlayback() throws Exception {
        host.call("startPlayback", LIVE, BEGIN, END);
        // Seeking moves the player's position, so the next OSD time reads the time that was
        // sought.
        assertEquals(answer("seekToTime", true), host.call("seekToTime", "2021-03-04 05:30:00"));
        assertEquals(answer("getOSDTime", "2021-03-04 05:30:00"), host.call("getOSDTime"));
    }

    @Test
    public void stopPlay() throws Exception {
        startLive();
        assertEquals(answer("stopPlay", true), host.call("stopPlay"));
    }

    @Test
    public void pauseAndResume() throws Exception {
        startLive();
        assertEquals(answer("pause", true), host.call("pause"));
        assertEquals(answer("resume", true), host.call("resume"));
    }

    @Test
    public void enableSound() throws Exception {
        startLive();
        assertEquals(answer("enableSound", true), host.call("enableSound", true));
    }

    @Test
    public void decodingOptionsReachThePlayer() throws Exception {
        // These two JS methods print nothing, so an empty list is expected; their effect is
        // checked on the player's fields instead.
        assertEquals(Collections.emptyList(), host.call("setHardDecodePlay", true));
        assertEquals(Collections.emptyList(), host.call("setSmartDetect", true));
        Object player = field(component, "mPlayer");
        assertEquals(true, field(player, "mHardDecode"));
        assertEquals(true, field(player, "mSmartDetect"));
    }

    /**
     * -1 ms is 1969-12-31 23:59:59.999 UTC, which is 07:59:59.999 at +08:00; the seconds-only
     * format drops the .999.
     */
    @Test
    public void osdTimeIsFormattedInTheDeviceZone() throws Exception {
        // Nothing plays, so the player's OSD time is -1 ms; the device zone here is +08:00.
        assertEquals(answer("getOSDTime", "1970-01-01 07:59:59"), host.call("getOSDTime"));
    }

    @Test
    public void capturePictureMakesTheFolderAndWritesThePicture() throws Exception {
        startLive();
        // The folder does not exist yet, and the player writes through a plain FileOutputStream,
        // which creates no folders, so a true answer and a non-empty file show that the component
        // made them.
        File dir = new File(tmp.getRoot(), "new/pictures");
        assertEquals(answer("capturePicture", true), host.call("capturePicture", file(dir.getPath(), "a.jpg")));
        assertTrue(new File(dir, "a.jpg").length() > 0);
    }

    @Test
    public void recording() throws Exception {
        startLive();
        File dir = new File(tmp.getRoot(), "records");
        assertEquals(answer("startRecord", true), host.call("startRecord", file(dir.getPath(), "a.mp4")));
        // The file exists as soon as recording starts because the player opens its output stream
        // at that point.
        assertTrue(new File(dir, "a.mp4").isFile());
        assertEquals(answer("stopRecord", true), host.call("stopRecord"));
    }

    @Test
    public void voiceIntercom() throws Exception {
        // Intercom status arrives as an "intercomClient" event, not a "player" one.
        assertEquals(answerAndEvent("startVoiceIntercom", true, "intercomClient", "SUCCESS", "0x00"),
                host.call("startVoiceIntercom", "rtsp://camera.example/talk"));
        assertEquals(answer("stopVoiceIntercom", true), host.call("stopVoiceIntercom"));
    }

    @Test
    public void playerStatusBecomesPlayerEvent() throws Exception {
        // Calling the status callback directly through host.run still waits for worker threads and
        // idles the main looper, so the event is printed before the result is returned.
        assertEquals(Collections.singletonList(event("player", "FAILED", "-1")),
                host.run(() -> { component.onPlayerStatus(Status.FAILED, -1); return null; }));
    }

    @Test
    public void str2HexStr() {
        // Each character becomes its hex code, so "A" (0x41) gives "41"; an empty string gives
        // "0", not "".
        assertEquals("41", HikVideoPlayerWXComponent.str2HexStr("A"));
        assertEquals("0", HikVideoPlayerWXComponent.str2HexStr(""));
    }

    @Test
    public void failedStartFiresFailedButFailedSeekFiresNothing() throws Exception {
        // "no url" is not a valid URI, so the player fails with 0x11 ("0x011"); the seek that
        // follows finds nothing playing, answers false and fires no event.
        assertEquals(answerAndEvent("startPlayback", false, "player", "FAILED", "0x011"), host.call("startPlayback", "no url", BEGIN, END));
        assertEquals(answer("seekToTime", false), host.call("seekToTime", BEGIN));
    }

    /**
     * The ISO start is not in the form the component converts, so it reaches the player empty; the
     * player parses it as -1 and fails with 0x12 ("0x012").
     */
    @Test
    public void startTimeInAnotherFormReachesThePlayerEmpty() throws Exception {
        // The player's own form would play if it were passed on unchanged.
        assertEquals(answerAndEvent("startPlayback", false, "player", "FAILED", "0x012"),
                host.call("startPlayback", LIVE, "2021-03-04T05:00:00.000+08:00", END));
    }

    @Test
    public void errorCodesFormatAsMinusOneOrZeroXZeroHex() throws Exception {
        // Apart from -1, each expected code reads "0x0" followed by the lowercase hex digits: 0
        // gives "0x00" and 0x1f gives "0x01f". The three lines come in call order.
        assertEquals(Arrays.asList(event("player", "SUCCESS", "0x01f"), event("intercomClient", "FAILED", "-1"),
                        event("intercomClient", "SUCCESS", "0x00")),
                host.run(() -> {
                    component.onPlayerStatus(Status.SUCCESS, 0x1f);
                    component.onTalkStatus(Status.FAILED, -1);
                    component.onTalkStatus(Status.SUCCESS, 0);
                    return null;
                }));
    }

    @Test
    public void nonStringOrMissingMapValueIsCaughtAndAnswered() throws Exception {
        startLive();
        File dir = new File(tmp.getRoot(), "pictures");
        // A number as fileName gives false, yet the folder is already there afterwards, so the
        // folder is made before the name is read.
        assertEquals(answer("capturePicture", false), host.call("capturePicture", file(dir.getPath(), 5)));
        assertTrue(dir.isDirectory());
        assertEquals(answer("startRecord", false), host.call("startRecord", file(5, "a.mp4")));
        // A null path gets an answer with no error key, unlike the other failures, which carry
        // "error":"".
        assertEquals(Collections.singletonList("callback capturePicture {\"value\":false}"),
                host.call("capturePicture", file(null, "a.jpg")));
        assertEquals(Collections.singletonList("callback startRecord {\"value\":false}"),
                host.call("startRecord", file(null, "a.mp4")));
    }

    @Test
    public void destroyEndsTheRecordingTheTalkAndTheStream() throws Exception {
        startLive();
        // Records into the temp root, which already exists, so recording is running when destroy
        // comes.
        host.call("startRecord", file(tmp.getRoot().getPath(), "a.mp4"));
        host.call("startVoiceIntercom", "rtsp://camera.example/talk");
        // Runs destroy through host.run so that worker threads and the main looper settle before
        // the checks.
        host.run(() -> { component.destroy(); return null; });
        // Each stop now answers false because the player has nothing left to stop, which shows
        // that destroy ended the recording, the talk and the stream.
        assertEquals(answer("stopRecord", false), host.call("stopRecord"));
        assertEquals(answer("stopVoiceIntercom", false), host.call("stopVoiceIntercom"));
        assertEquals(answer("stopPlay", false), host.call("stopPlay"));
    }
}
