/*
 * Exposes a BdrSync plugin whose schedule call asks the worker to persist a network-gated one-time
 * sync, resolving with scheduled true or rejecting when WorkManager gave no confirmation in time.
 */
package com.telbevan.frota;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BdrSync")
public class BdrSyncPlugin extends Plugin {
    @PluginMethod
    public void schedule(PluginCall call) {
        boolean scheduled = BdrSyncWorker.enqueueWhenOnlineBlocking(getContext());
        JSObject ret = new JSObject();
        ret.put("scheduled", scheduled);
        if (scheduled) {
            call.resolve(ret);
        } else {
            call.reject("Não foi possível persistir a sincronização no Android.");
        }
    }
}
