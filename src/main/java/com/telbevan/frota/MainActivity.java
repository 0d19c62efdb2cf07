/*
 * Queues a one-time sync at launch and whenever the activity stops, and starts the periodic one;
 * BdrSync is registered before super.onCreate, where the bridge is built.
 */
package com.telbevan.frota;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        BdrSyncWorker.enqueueWhenOnline(getApplicationContext());
        registerPlugin(BdrSyncPlugin.class);
        super.onCreate(savedInstanceState);
        BdrSyncWorker.schedulePeriodic(getApplicationContext());
    }

    @Override
    public void onStop() {
        BdrSyncWorker.enqueueWhenOnline(getApplicationContext());
        super.onStop();
    }
}
