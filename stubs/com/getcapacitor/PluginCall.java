// Stand-in for Capacitor's PluginCall: completes with what the plugin resolved, or fails with
// its rejection message, as the web layer's promise does.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

public class PluginCall extends CompletableFuture<JSObject> {
    public void resolve(JSObject data) {
        complete(data);
    }

    public void reject(String message) {
        completeExceptionally(new Exception(message));
    }
}
