package uni.dcloud.io.kj_hikvideoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import io.dcloud.weex.AppHookProxy;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Does the host's part, as the uni-app runtime would: reads the plug-in registration, starts its
 * hooks class, creates the registered component by name and hands it the page's JS calls, letting
 * each call finish (its worker threads, then the main looper) before the next. Prints, and keeps
 * for the tests, a line for each callback and event.
 */
class PluginHost {
    /**
     * The first native plugin in the registration file. The path is relative to the working
     * directory.
     */
    static final JSONObject PLUGIN = JSON.parseObject(read("src/main/assets/dcloud_uniplugins.json"))
            .getJSONArray("nativePlugins").getJSONObject(0);

    final WXComponent<?> component;
    private final List<String> mPrinted = new ArrayList<>();

    /** The app start: calls the registered hooks class. */
    static void start(Application application) throws Exception {
        ((AppHookProxy) Class.forName(PLUGIN.getString("hooksClass")).getDeclaredConstructor().newInstance())
                .onCreate(application);
    }

    /** A page that uses the registered component: creates it by its name and makes its view. */
    PluginHost(Application application) throws Exception {
        JSONObject registered = PLUGIN.getJSONArray("plugins").getJSONObject(0);
        // Overriding fireEvent records every event that the component fires on this page.
        WXSDKInstance page = new WXSDKInstance(application) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> data) {
                print("event " + type + " " + JSON.toJSONString(data));
            }
        };
        // The component is made through the three-argument constructor with no parent container.
        component = (WXComponent<?>) Class.forName(registered.getString("class"))
                .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(page, null, new BasicComponentData("1", registered.getString("name")));
        component.createView();
    }

    /** One JS call, {@code method} then its arguments; returns the lines that it printed. */
    List<String> call(Object... line) throws Exception {
        final String name = (String) line[0];
        Method method = null;
        // Only public methods carrying @JSMethod count; with overloads, the last one listed wins.
        for (Method m : component.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            print("no @JSMethod " + name);
            return mPrinted.subList(mPrinted.size() - 1, mPrinted.size());
        }
        Type[] types = method.getGenericParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Arguments match parameters by position. A callback slot reads no argument, but it
            // still takes up its position in the line.
            args[i] = types[i] == JSCallback.class ? (JSCallback) result -> print("callback " + name + " " + JSON.toJSONString(result))
                    : JSON.parseObject(JSON.toJSONString(line[i + 1]), types[i]);
        }
        final Method jsMethod = method;
        return run(() -> jsMethod.invoke(component, args));
    }

    /** Runs {@code action}, waits for the threads that it started, then runs the main looper. */
    List<String> run(Callable<?> action) throws Exception {
        int first = mPrinted.size();
        // Threads alive now are left alone. New non-daemon threads are joined, so their prints
        // land before the looper runs.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.call();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join();
            }
        }
        // Runs tasks posted to the main thread, such as callbacks the component hands over there.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(mPrinted.subList(first, mPrinted.size()));
    }

    /**
     * Synchronized because worker threads print too.
     */
    private synchronized void print(String text) {
        System.out.println(text);
        mPrinted.add(text);
    }

    static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
        } catch (Exception e) {
            // Unchecked, so PLUGIN's static initializer can call this.
            throw new IllegalStateException(e);
        }
    }
}
