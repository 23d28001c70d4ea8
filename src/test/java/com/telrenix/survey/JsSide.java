package com.telrenix.survey;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Queue;

/**
 * Plays React Native's JS side for module tests: a ReactApplicationContext whose device event
 * emitter records each emit(name, data) as "name:data".
 */
public final class JsSide {
    public static ReactApplicationContext context(final Queue<String> events) {
        return new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> js) {
                return js.cast(Proxy.newProxyInstance(js.getClassLoader(), new Class<?>[]{js},
                        (proxy, method, args) -> events.add(args[0] + ":" + args[1])));
            }
        };
    }
}
