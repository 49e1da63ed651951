/*
 * Replays a script of module calls under Robolectric. Each line of the file named by the calls
 * property gives a class, a method and an optional argument. Each module is created once and kept
 * by class name, the matching @UniJSMethod method is invoked by reflection, and the line is
 * printed with its answer.
 */
package com.galvirix.printerrs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start (see README): the uni-app runtime's part for the calls that the file -Dcalls names. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, UniModule> modules = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            // The split makes at most three parts, so the argument may hold spaces; for example,
            // PrintLabelModule PrintWaste {"title": "a b"} keeps the whole JSON as call[2]. A
            // blank line trims to an empty first part and is skipped, and any other line needs at
            // least a class and a method name.
            String[] call = line.trim().split(" ", 3);
            if (call[0].isEmpty()) {
                continue;
            }
            UniModule module = modules.get(call[0]);
            if (module == null) {
                // The class is looked up in com.galvirix.printerrs and needs a public no-argument
                // constructor; because the map keeps it, later lines call the same instance.
                module = (UniModule) Class.forName("com.galvirix.printerrs." + call[0]).getConstructor().newInstance();
                module.mUniSDKInstance = new UniSDKInstance(activity);
                modules.put(call[0], module);
            }
            Object answer = null;
            for (Method method : module.getClass().getMethods()) {
                // Every public method with this name and annotation is invoked. One with no
                // parameters ignores the argument, a JSONObject parameter gets the argument parsed
                // by fastjson, and any other parameter gets the raw text. If nothing matches, the
                // answer printed is null.
                if (method.getName().equals(call[1]) && method.isAnnotationPresent(UniJSMethod.class)) {
                    String argument = call.length > 2 ? call[2] : "";
                    answer = method.getParameterCount() == 0 ? method.invoke(module)
                            : method.invoke(module, method.getParameterTypes()[0] == JSONObject.class
                            ? JSON.parseObject(argument) : argument);
                }
            }
            System.out.println(line + "\n  -> " + answer);
            // the work that the modules delay by 500 ms (Handler, Timer) runs before the next call
            Thread.sleep(600);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }
}
