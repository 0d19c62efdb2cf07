// Stand-in for Capacitor's BridgeActivity, which can't be had here: a plain Activity.
package com.getcapacitor;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }
}
