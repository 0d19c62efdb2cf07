package com.telbevan.frota;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.PluginCall;

/** Plays the phone: androidx.startup, the web layer and the system. */
public class Launcher {
    static final String QUEUE_KEY = "bdr_frota_native_queue_v1";

    static void initWorkManager(Context context) {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    static SharedPreferences store(Context context, String queue, String token) {
        SharedPreferences prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        prefs.edit().putString(QUEUE_KEY, queue).putString("bdr_frota_native_token_v1", token).commit();
        return prefs;
    }

    static PluginCall schedule(MainActivity activity) {
        PluginCall call = new PluginCall();
        activity.getBridge().callPluginMethod("BdrSync", "schedule", call);
        return call;
    }

    /** Runs the unique work as the system does once it is online and its delay has passed. */
    static void runDue(Context context, String name) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()) {
            driver.setAllConstraintsMet(info.getId());
            driver.setInitialDelayMet(info.getId());
        }
    }
}
