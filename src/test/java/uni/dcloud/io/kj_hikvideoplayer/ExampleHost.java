package uni.dcloud.io.kj_hikvideoplayer;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: starts the plug-in as its host does and runs the page's JS calls from the file named
 * by the system property "calls", one JSON array ["method", arg, ...] a line.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        // The hooks class must run before the page is made; otherwise the component's player is
        // made with the library not yet readied, and every start fails.
        PluginHost.start(RuntimeEnvironment.getApplication());
        PluginHost host = new PluginHost(RuntimeEnvironment.getApplication());
        // The path is relative to the working directory, and blank lines are skipped.
        for (String line : PluginHost.read(System.getProperty("calls", "example/calls.txt")).split("\n")) {
            if (!line.trim().isEmpty()) {
                host.call(JSON.parseArray(line).toArray());
            }
        }
        host.component.destroy(); // the page closes
    }
}
