/*
 * Uploads queued records, stored as a JSON array in shared preferences next to a bearer token, to
 * the backend when WorkManager runs with a network connection. The static helpers register a
 * delayed one-time run that replaces any pending one, and a periodic run that is kept across
 * calls. doWork posts each item with its photo embedded as base64, then merges the outcome into
 * whatever the stored queue holds at that moment, and returns a Result telling WorkManager whether
 * to retry.
 */
package com.telbevan.frota;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BdrSyncWorker extends Worker {
    private static final String TAG = "BDR-FROTA-SYNC";
    private static final String PREFS = "CapacitorStorage";
    private static final String QUEUE_KEY = "bdr_frota_native_queue_v1";
    private static final String TOKEN_KEY = "bdr_frota_native_token_v1";
    private static final String API = "https://api.backend.example";
    private static final String PERIODIC_NAME = "bdr-frota-native-sync-periodic";
    private static final String ONE_TIME_NAME = "bdr-frota-sync-when-online";

    public BdrSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private static Constraints onlineConstraint() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    private static OneTimeWorkRequest oneTimeRequest() {
        return new OneTimeWorkRequest.Builder(BdrSyncWorker.class)
            .setConstraints(onlineConstraint())
            .setInitialDelay(5, TimeUnit.SECONDS)
            .addTag("bdr-frota-sync")
            .build();
    }

    /**
     * REPLACE cancels any pending or running request under the same name, so a burst of calls
     * collapses into one run that starts 5 seconds after the last call, once online.
     */
    public static void enqueueWhenOnline(Context context) {
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
            ONE_TIME_NAME,
            ExistingWorkPolicy.REPLACE,
            oneTimeRequest()
        );
    }

    /**
     * Sends the same request as enqueueWhenOnline but waits up to 10 seconds for WorkManager to
     * record it; a timeout, interruption or failed operation is logged and reported as false
     * instead of thrown.
     */
    public static boolean enqueueWhenOnlineBlocking(Context context) {
        try {
            Operation operation = WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                ONE_TIME_NAME,
                ExistingWorkPolicy.REPLACE,
                oneTimeRequest()
            );
            operation.getResult().get(10, TimeUnit.SECONDS);
            Log.i(TAG, "One-time sync persistido no WorkManager.");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Falha ao persistir one-time sync no WorkManager.", e);
            return false;
        }
    }

    /**
     * Fifteen minutes is WorkManager's minimum periodic interval; KEEP leaves an existing schedule
     * untouched, so calling this on every launch does not reset its timer.
     */
    public static void schedulePeriodic(Context context) {
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(BdrSyncWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(onlineConstraint())
            .addTag("bdr-frota-sync-periodic")
            .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(
            PERIODIC_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            req
        );
    }

    public static void schedule(Context context) {
        enqueueWhenOnline(context);
        schedulePeriodic(context);
    }

    @Override
    public Result doWork() {
        Log.i(TAG, "Worker iniciado pelo Android.");
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String rawQueue = prefs.getString(QUEUE_KEY, "[]");
        String authToken = prefs.getString(TOKEN_KEY, "");

        // Without a token nothing is sent and the stored queue is left as it is; retry asks
        // WorkManager to run again later with backoff.
        if (authToken == null || authToken.isBlank()) {
            Log.w(TAG, "Fila não sincronizada: token ausente.");
            return Result.retry();
        }

        try {
            JSONArray queue = new JSONArray(rawQueue == null ? "[]" : rawQueue);
            Log.i(TAG, "Itens pendentes encontrados: " + queue.length());
            if (queue.length() == 0) return Result.success();

            JSONArray remaining = new JSONArray();
            JSONObject ran = new JSONObject(); // by client_event_id: the item kept, or false once sent
            boolean shouldRetry = false;

            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.getJSONObject(i);
                // Items without client_event_id are keyed by their full JSON text, the same rule
                // the merge below uses to find them again.
                String key = item.optString("client_event_id", item.toString());
                ran.put(key, item);
                try {
                    // The payload is a copy parsed from the item's text, so the fields stripped
                    // below are dropped from the request while the stored item keeps them.
                    JSONObject payload = new JSONObject(item.toString());
                    String photoPath = payload.optString("photo_path", "");
                    payload.remove("photo_path");
                    payload.remove("queued_at");
                    payload.remove("sync_error");
                    payload.remove("equipamento_label");

                    // An empty photo_path resolves to the files directory itself, which exists, so
                    // the read below throws and the item reaches the catch block with retry set.
                    File photo = new File(getApplicationContext().getFilesDir(), photoPath);
                    // A missing photo keeps the item but leaves shouldRetry unchanged, so it waits
                    // for a later run.
                    if (!photo.exists()) {
                        item.put("sync_error", "Foto local não encontrada");
                        remaining.put(item);
                        Log.w(TAG, "Foto local ausente para " + item.optString("client_event_id"));
                        continue;
                    }

                    // NO_WRAP keeps the base64 on one line inside the data URL; for example, 3
                    // image bytes become 4 characters.
                    String base64 = Base64.encodeToString(Files.readAllBytes(photo.toPath()), Base64.NO_WRAP);
                    payload.put("foto_painel_url", "data:image/jpeg;base64," + base64);
                    payload.put("foi_offline", true);

                    int code = post(payload, authToken);
                    Log.i(TAG, "Servidor respondeu HTTP " + code + " para " + payload.optString("client_event_id"));
                    // A 409 counts as delivered, so the item is dropped and its photo deleted
                    // instead of being resent; marking the key false lets the merge remove it from
                    // the stored queue.
                    if ((code >= 200 && code <= 299) || code == 409) {
                        photo.delete();
                        ran.put(key, false);
                    } else {
                        item.put("sync_error", "HTTP " + code);
                        remaining.put(item);
                        // Only 401, 408, 429 and 5xx ask for a retry; other codes, such as 400 or
                        // the -1 getResponseCode gives when no status can be read, keep the item
                        // but let the run succeed.
                        shouldRetry = shouldRetry || code == 401 || code == 408 || code == 429 || code >= 500;
                    }
                } catch (Exception itemError) {
                    // An exception on one item is recorded on it and forces a retry, while the
                    // loop goes on to the next item.
                    item.put("sync_error", itemError.getMessage() == null ? "Falha de sincronização" : itemError.getMessage());
                    remaining.put(item);
                    shouldRetry = true;
                    Log.e(TAG, "Falha ao sincronizar item da fila.", itemError);
                }
            }

            // Applies this run to the queue as it is now, so items queued meanwhile stay; commit
            // writes synchronously before the result is returned.
            synchronized (BdrSyncWorker.class) {
                JSONArray now = new JSONArray(prefs.getString(QUEUE_KEY, "[]"));
                JSONArray left = new JSONArray();
                for (int i = 0; i < now.length(); i++) {
                    JSONObject item = now.getJSONObject(i);
                    Object mine = ran.opt(item.optString("client_event_id", item.toString()));
                    // Keys marked false are dropped, keys seen in this run take that run's version
                    // with its new sync_error, and items added after the read above are kept
                    // unchanged; with duplicate keys the last item processed decides every entry
                    // sharing it.
                    if (!Boolean.FALSE.equals(mine)) left.put(mine == null ? item : mine);
                }
                boolean committed = prefs.edit().putString(QUEUE_KEY, left.toString()).commit();
                Log.i(TAG, "Fila persistida após tentativa. Restantes=" + remaining.length() + " commit=" + committed);
            }
            if (remaining.length() == 0) return Result.success();
            // Failures that were not retryable still return success; those items stay in
            // preferences for the periodic run or the next one-time run.
            return shouldRetry ? Result.retry() : Result.success();
        } catch (Exception e) {
            Log.e(TAG, "Falha geral do Worker.", e);
            return Result.retry();
        }
    }

    /**
     * The host comes from the bdr.frota.api system property when set, else from API. A connection
     * or timeout failure throws to the caller's per-item catch, while any HTTP status, errors
     * included, is returned as a number.
     */
    private int post(JSONObject payload, String authToken) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("bdr.frota.api", API) + "/api/apontamentos").openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + authToken);
        conn.getOutputStream().write(payload.toString().getBytes(StandardCharsets.UTF_8));
        int code = conn.getResponseCode();
        conn.disconnect();
        return code;
    }
}
