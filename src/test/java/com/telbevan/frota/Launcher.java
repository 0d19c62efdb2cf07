/*
 * Test helper shared by the other tests, plus a start test that runs the app against a local
 * Backend by hand. store puts a queue and token into the CapacitorStorage preferences, schedule
 * calls BdrSync.schedule through the activity's bridge, and runDue releases unique work the way
 * the system would. start reads a queue file named by the bdr.frota.queue property and copies the
 * photos it names. It then launches MainActivity, runs both syncs and prints what the backend got
 * and what stayed queued.
 */
package com.telbevan.frota;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import backend.Backend;

import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the phone (androidx.startup, web layer, system) for the tests and the README's start. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Preference key under which the queue JSON is kept; tests read the remaining queue through
     * it.
     */
    static final String QUEUE_KEY = "bdr_frota_native_queue_v1";
    /**
     * Unique work names that runDue and MainActivityTest look up; they must match the names the
     * app enqueues under.
     */
    static final String ONE_TIME = "bdr-frota-sync-when-online";
    static final String PERIODIC = "bdr-frota-native-sync-periodic";

    static void initWorkManager(Context context) {
        // Must run before WorkManager.getInstance or the activity's setup. The synchronous
        // executor runs work on the calling thread once it is due, so results are visible as soon
        // as runDue returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    static SharedPreferences store(Context context, String queue, String token) {
        SharedPreferences prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        // commit writes synchronously, so the worker started right after reads these values.
        prefs.edit().putString(QUEUE_KEY, queue).putString("bdr_frota_native_token_v1", token).commit();
        return prefs;
    }

    static PluginCall schedule(MainActivity activity) {
        // The stub PluginCall is a future: get() returns the resolved data, or throws
        // ExecutionException wrapping the rejection.
        PluginCall call = new PluginCall();
        // The activity must have gone through onCreate, which builds the bridge; before that
        // getBridge returns null.
        activity.getBridge().callPluginMethod("BdrSync", "schedule", call);
        return call;
    }

    /** Runs the unique work as the system does once it is online and its delay has passed. */
    static void runDue(Context context, String name) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        // If nothing is enqueued under the name, the loop does nothing. With the synchronous
        // executor, work whose conditions are all met runs inside these driver calls.
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()) {
            driver.setAllConstraintsMet(info.getId());
            driver.setInitialDelayMet(info.getId());
        }
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        initWorkManager(context);
        String token = System.getProperty("bdr.frota.token", "");
        Backend backend = new Backend(0, token);
        System.setProperty("bdr.frota.api", backend.url());
        // The property must be set; otherwise Path.of receives null and throws.
        Path queueFile = Path.of(System.getProperty("bdr.frota.queue"));
        JSONArray queue = new JSONArray(Files.readString(queueFile));
        for (int i = 0; i < queue.length(); i++) {
            String photo = queue.getJSONObject(i).optString("photo_path");
            Path from = queueFile.resolveSibling(photo);
            // Photos are looked up beside the queue file and copied into the app's files folder,
            // where photo_path is resolved. An entry with no such file is left without its photo.
            if (Files.isRegularFile(from)) Files.copy(from, new File(context.getFilesDir(), photo).toPath());
        }
        SharedPreferences prefs = store(context, queue.toString(), token);

        // setup runs create, start and resume, as a launch does, which enqueues both syncs.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        PluginCall call = schedule(app.get());
        // Blocks until the plugin settles, and throws if it rejected.
        System.out.println("BdrSync.schedule(): " + call.get());
        runDue(context, ONE_TIME);
        runDue(context, PERIODIC);
        // Leaves the app as a user would, after both syncs have run.
        app.pause().stop();
        for (String record : backend.received) {
            // The photo payload is cut to base64,... up to the next quote so the output stays
            // readable.
            System.out.println("Backend received: " + record.replaceAll("base64,[^\"]*", "base64,..."));
        }
        System.out.println("Queue left: " + prefs.getString(QUEUE_KEY, null));
        backend.stop();
    }
}
