/*
 * Stand-in for the uni-app runtime's SDK instance, which no registry serves: it holds the page's
 * Android context and hands each global event to whoever listens (the host example prints them,
 * the tests read them). Compiled for the build and tests only.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UniSDKInstance {
    public interface GlobalEventListener {
        void onGlobalEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private final CopyOnWriteArrayList<GlobalEventListener> listeners = new CopyOnWriteArrayList<>();

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Here an event reaches only the Java listeners added above, not a page's JavaScript as in
     * uni-app.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        for (GlobalEventListener l : listeners) l.onGlobalEvent(eventName, params);
    }
}
