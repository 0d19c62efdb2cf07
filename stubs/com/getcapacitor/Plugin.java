// Stand-in for Capacitor's Plugin base class: the context that its bridge hands it.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Context context;

    public Context getContext() {
        return context;
    }
}
