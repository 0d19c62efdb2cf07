// Stand-in for Capacitor's Bridge: routes a call by plugin name and method name to the
// @PluginMethod of that name, as the web layer's calls are routed.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Context context, List<Class<? extends Plugin>> pluginClasses) {
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.context = context;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin != null) {
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                    try {
                        // The plugin method runs synchronously on the caller's thread in this
                        // stub, unlike Capacitor, whose bridge hands plugin calls to its own
                        // background thread.
                        method.invoke(plugin, call);
                    } catch (ReflectiveOperationException e) {
                        call.reject(String.valueOf(e.getCause()));
                    }
                    return;
                }
            }
        }
        call.reject(pluginName + "." + methodName + " is not implemented");
    }
}
