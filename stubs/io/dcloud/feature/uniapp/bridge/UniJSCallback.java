/*
 * Stand-in for the uni-app runtime's callback, which no registry serves: a module answers a
 * page's call through it. Compiled for the build and tests only.
 */
package io.dcloud.feature.uniapp.bridge;

/**
 * uni-app's interface also has invokeAndKeepAlive, which this stub lacks.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
