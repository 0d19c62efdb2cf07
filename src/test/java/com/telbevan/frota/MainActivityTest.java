/*
 * Checks that launching, stopping and relaunching MainActivity, or calling BdrSyncWorker.schedule,
 * leaves exactly one enqueued work under each of the two unique names. It also checks that the
 * BdrSync plugin's schedule resolves once the work is stored and rejects when it cannot be. Each
 * test starts from a fresh test WorkManager installed in setUp.
 */
package com.telbevan.frota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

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
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUpWorkManager() {
        Launcher.initWorkManager(context);
    }

    /**
     * Blocks until WorkManager returns the work stored under the unique name.
     */
    private List<WorkInfo> works(String name) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
    }

    /**
     * One entry per name shows a later launch didn't add another copy. ENQUEUED shows the work
     * hasn't run, since the test driver never marked its constraints met.
     */
    private void assertOneEnqueuedEach() throws Exception {
        for (String name : new String[] {Launcher.ONE_TIME, Launcher.PERIODIC}) {
            List<WorkInfo> infos = works(name);
            assertEquals(name, 1, infos.size());
            assertEquals(name, WorkInfo.State.ENQUEUED, infos.get(0).getState());
        }
    }

    @Test
    public void launchStopAndRelaunchKeepOneOneTimeAndOnePeriodicSync() throws Exception {
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).setup();
        assertOneEnqueuedEach();
        // The flag stays set only if onStop didn't block on a WorkManager future, since a blocking
        // get would throw InterruptedException and clear it. Thread.interrupted also clears it for
        // the rest of the test.
        Thread.currentThread().interrupt();
        launched.pause().stop();
        assertTrue("onStop waited on WorkManager", Thread.interrupted());
        assertOneEnqueuedEach();
        // A second launch must keep the existing works rather than add to them.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertOneEnqueuedEach();
    }

    @Test
    public void scheduleEnqueuesBothUniqueWorks() throws Exception {
        BdrSyncWorker.schedule(context);
        assertOneEnqueuedEach();
    }

    @Test
    public void bdrSyncScheduleResolvesOnceTheSyncIsStored() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Cancelling and pruning empty the list first, so get(0) below can only be the work the
        // plugin enqueued.
        WorkManager.getInstance(context).cancelAllWork();
        WorkManager.getInstance(context).pruneWork();
        // get() waits for the plugin to resolve with scheduled true.
        assertTrue(Launcher.schedule(activity).get().getBoolean("scheduled"));
        assertEquals(WorkInfo.State.ENQUEUED, works(Launcher.ONE_TIME).get(0).getState());
    }

    @Test
    public void bdrSyncScheduleRejectsWhenTheSyncIsNotStored() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The stub bridge runs the plugin on this thread, so an interrupt set here reaches any
        // blocking wait it makes while storing the work. The rejection surfaces from get() as the
        // cause of an ExecutionException.
        Thread.currentThread().interrupt();
        ExecutionException rejected = assertThrows(ExecutionException.class, Launcher.schedule(activity)::get);
        assertEquals("Não foi possível persistir a sincronização no Android.", rejected.getCause().getMessage());
    }
}
