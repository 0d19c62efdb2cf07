/*
 * Drives BdrSyncWorker against a loopback Backend that accepts records only with the bearer token
 * "tok". Each test writes a queue and token into preferences through Launcher.store, runs the
 * worker, then checks the queue left behind, the photo files and the records the backend accepted.
 * setUp must run first: it installs the synchronous test WorkManager, starts the backend, points
 * bdr.frota.api at it and writes the photo. The prefs field is set by run or store and read by
 * keptError.
 */
package com.telbevan.frota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker.Result;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;

import backend.Backend;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BdrSyncWorkerTest {
    /**
     * One queued item whose photo_path names the file written in setUp, and whose sync_error
     * starts as "old" so keptError can show the worker replaced it. Tests build variants with
     * String.replace: "e1" to "e2" changes only the event id, and renaming client_event_id to id
     * makes the backend's pattern fail, giving HTTP 400.
     */
    private static final String ITEM = "{\"client_event_id\":\"e1\",\"photo_path\":\"p.jpg\","
        + "\"queued_at\":1,\"sync_error\":\"old\",\"equipamento_label\":\"T1\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final File photo = new File(context.getFilesDir(), "p.jpg");
    private Backend backend;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Launcher.initWorkManager(context);
        // Port 0 lets the system pick a free port, which url() reports.
        backend = new Backend(0, "tok");
        System.setProperty("bdr.frota.api", backend.url());
        // Bytes 1, 2, 3 encode in base64 as AQID, the payload the first test expects in the sent
        // record.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Calls doWork directly on this thread, so WorkManager's constraints and delays play no part.
     * Each call replaces the queue and token, but the backend keeps the event ids it accepted for
     * the whole test.
     */
    private Result run(String queue, String token) {
        prefs = Launcher.store(context, queue, token);
        return TestWorkerBuilder.from(context, BdrSyncWorker.class, new SynchronousExecutor()).build().doWork();
    }

    /**
     * Fails unless exactly one item is left, and returns the error recorded on it.
     */
    private String keptError() throws Exception {
        JSONArray queue = new JSONArray(prefs.getString(Launcher.QUEUE_KEY, null));
        assertEquals(1, queue.length());
        return queue.getJSONObject(0).getString("sync_error");
    }

    @Test
    public void sentAndDuplicateItemsLeaveTheQueueAndItemsQueuedMeanwhileStay() throws Exception {
        Files.write(new File(context.getFilesDir(), "q.jpg").toPath(), new byte[] {4});
        // Two items sharing event id e1, with photos p.jpg and q.jpg. The second gets 409 from the
        // backend and is still expected to leave the queue and lose its photo. The closing bracket
        // is added where the string is used.
        String queued = "[" + ITEM + "," + ITEM.replace("p.jpg", "q.jpg");
        prefs = Launcher.store(context, queued + "]", "tok");
        // Runs when the backend accepts a record, that is, while the worker is mid-run. It stores
        // the queue again with an e2 item appended, so the final assertion shows the worker
        // removes only the items it handled instead of writing back its earlier copy.
        backend.received = new CopyOnWriteArrayList<>() {
            @Override
            public boolean add(String record) {
                Launcher.store(context, queued + "," + ITEM.replace("e1", "e2") + "]", "tok");
                return super.add(record);
            }
        };
        BdrSyncWorker.enqueueWhenOnline(context);
        // Marks the one-time work's constraints and delay as met; with the synchronous executor it
        // runs before this returns.
        Launcher.runDue(context, Launcher.ONE_TIME);

        assertEquals("[" + ITEM.replace("e1", "e2") + "]", prefs.getString(Launcher.QUEUE_KEY, null));
        assertFalse(photo.exists() || new File(context.getFilesDir(), "q.jpg").exists());
        assertEquals(1, backend.received.size());
        // Only the event id, the photo as a JPEG data URL and foi_offline are sent. JSONObject
        // escapes the slash as \/.
        assertEquals("{\"client_event_id\":\"e1\",\"foto_painel_url\":\"data:image\\/jpeg;base64,AQID\","
            + "\"foi_offline\":true}", backend.received.get(0));
    }

    @Test
    public void missingPhotoAndRejectedItemsStayQueuedWithoutRetry() throws Exception {
        // A photo that doesn't exist records the message and returns success rather than retry,
        // keeping the item.
        assertEquals(Result.success(), run("[" + ITEM.replace("p.jpg", "gone.jpg") + "]", "tok"));
        assertEquals("Foto local não encontrada", keptError());
        // The backend's 400 is kept as the item's error. p.jpg must survive, since a rejected item
        // keeps its photo.
        assertEquals(Result.success(), run("[" + ITEM.replace("client_event_id", "id") + "]", "tok"));
        assertEquals("HTTP 400", keptError());
        assertTrue(photo.exists());
    }

    @Test
    public void unauthorizedUnreachableAndTokenlessRunsRetry() throws Exception {
        // Bearer wrong doesn't match Bearer tok, so the backend answers 401.
        assertEquals(Result.retry(), run("[" + ITEM + "]", "wrong"));
        assertEquals("HTTP 401", keptError());
        // With the server stopped, the connection is refused and the exception text becomes the
        // error.
        backend.stop();
        assertEquals(Result.retry(), run("[" + ITEM + "]", "tok"));
        assertTrue(keptError().contains("refused"));
        // A blank token retries without touching the queue: the item still carries sync_error
        // "old".
        assertEquals(Result.retry(), run("[" + ITEM + "]", " "));
        assertEquals("[" + ITEM + "]", prefs.getString(Launcher.QUEUE_KEY, null));
    }
}
