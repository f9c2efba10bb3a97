/*
 * Stands in for the uni-app page and host: one UniSDKInstance whose global events are recorded in
 * order, join() to attach a module to it, and call() to invoke a module's JS method by reflection
 * and return its answer. Tests read events back by name, in sending order.
 */
package io.dcloud.uniplugin;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The page's side for the tests: the SDK instance a host makes, the events it sends, and the answers. */
final class Page {
    final UniSDKInstance instance;
    /**
     * Events can arrive from module threads while tests read them, hence the copy-on-write list.
     */
    final List<Map.Entry<String, Map<String, Object>>> events = new CopyOnWriteArrayList<>();

    Page(Context context) {
        instance = new UniSDKInstance(context);
        instance.addGlobalEventListener((name, params) -> events.add(Map.entry(name, params)));
    }

    <T extends UniModule> T join(T module) {
        // Sets the field the host would fill, so the module works with this page's instance.
        module.mUniSDKInstance = instance;
        return module;
    }

    List<Map<String, Object>> events(String name) {
        return events.stream().filter(e -> e.getKey().equals(name)).map(Map.Entry::getValue).toList();
    }

    static JSONObject options(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        // Arguments are read as key, value pairs; each key must be a String.
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    /**
     * Calls a module's @UniJSMethod by name with its options, as a page does, and returns the answer:
     * what the method hands its callback, or returns.
     */
    static JSONObject call(UniModule module, String method, JSONObject options) {
        try {
            for (Method m : module.getClass().getMethods()) {
                // Only public methods with @UniJSMethod match; a same-named method without it is
                // skipped.
                if (!m.getName().equals(method) || !m.isAnnotationPresent(UniJSMethod.class)) continue;
                // A one-parameter method answers by its return value.
                if (m.getParameterCount() == 1) return (JSONObject) m.invoke(module, options);
                Answer answer = new Answer();
                m.invoke(module, options, answer);
                // Only an answer given before the method returns is seen; one delivered later
                // leaves null here, which is why tests of later answers pass their own Answer.
                return answer.value;
            }
            throw new NoSuchMethodException(method);
        } catch (InvocationTargetException e) {
            // A failure inside the module is rethrown with the module's own exception as the
            // cause.
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // A missing or uncallable method fails the test.
            throw new AssertionError(e);
        }
    }

    /** A callback that keeps the last answer. */
    static final class Answer implements UniJSCallback {
        JSONObject value;

        @Override
        public void invoke(Object data) {
            // Each call overwrites the previous answer.
            value = (JSONObject) data;
        }
    }
}
