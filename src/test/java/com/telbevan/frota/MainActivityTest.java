package com.telbevan.frota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.PluginCall;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String ONE_TIME = "bdr-frota-sync-when-online";
    static final String PERIODIC = "bdr-frota-native-sync-periodic";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUpWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    static List<WorkInfo> works(Context context, String name) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
    }

    private void assertOneEnqueuedEach() throws Exception {
        for (String name : new String[] {ONE_TIME, PERIODIC}) {
            List<WorkInfo> infos = works(context, name);
            assertEquals(name, 1, infos.size());
            assertEquals(name, WorkInfo.State.ENQUEUED, infos.get(0).getState());
        }
    }

    @Test
    public void launchStopAndRelaunchKeepOneOneTimeAndOnePeriodicSync() throws Exception {
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).setup();
        assertOneEnqueuedEach();
        launched.pause().stop();
        assertOneEnqueuedEach();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertOneEnqueuedEach();
    }

    @Test
    public void scheduleEnqueuesBothUniqueWorks() throws Exception {
        BdrSyncWorker.schedule(context);
        assertOneEnqueuedEach();
    }

    static PluginCall callSchedule(MainActivity activity) {
        PluginCall call = new PluginCall();
        activity.getBridge().callPluginMethod("BdrSync", "schedule", call);
        return call;
    }

    @Test
    public void bdrSyncScheduleResolvesOnceTheSyncIsStored() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        WorkManager.getInstance(context).cancelAllWork();
        WorkManager.getInstance(context).pruneWork();
        assertTrue(callSchedule(activity).get().getBoolean("scheduled"));
        assertEquals(WorkInfo.State.ENQUEUED, works(context, ONE_TIME).get(0).getState());
    }

    @Test
    public void bdrSyncScheduleRejectsWhenTheSyncIsNotStored() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        Thread.currentThread().interrupt();
        PluginCall call = callSchedule(activity);
        try {
            call.get();
            fail("resolved " + call.join());
        } catch (ExecutionException e) {
            assertEquals("Não foi possível persistir a sincronização no Android.", e.getCause().getMessage());
        }
    }
}
