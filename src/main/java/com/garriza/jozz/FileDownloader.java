/*
 * A queued download service. onStartCommand runs as each intent arrives and records cancel times
 * in the shared cancelTimes map. onHandleIntent works through download requests one at a time on a
 * worker thread and checks that map before, during and after each transfer. Bytes go to a .part
 * file that becomes the target only when the transfer ends uncancelled, so the target never holds
 * a partial download. Every outcome goes out through send.
 */
package com.garriza.jozz;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR by local broadcast. A CANCEL for a URI is acted on when it
 * arrives: it stops the running download of that URI and any queued one requested before it.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA_PREFIX = "com.garriza.jozz.extra.";
    private static final String ACTION_CANCEL = "com.garriza.jozz.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.garriza.jozz.FileDownloader.broadcast.";

    /**
     * The time of the last cancel for each URI.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent, so a cancel takes effect while an earlier
        // download is still running instead of waiting behind it in the queue. A cancel without
        // TIMESTAMP uses the current time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        // A cancel applies to requests made at or before it: a request stamped 1000 is stopped by
        // a cancel at 1500, but a request stamped 2000 is not.
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // A request without TIMESTAMP counts as time 0, so any recorded cancel of its URI stops
        // it.
        long requestTime = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        File target = new File(path);
        if (isCancelled(uri, requestTime)) {
            send(intent, "CANCELLED", null);
            return;
        }
        if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            send(intent, "DOWNLOADED", null);
            return;
        }
        send(intent, "DOWNLOADING", null);
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 becomes an IOException, which the catch below turns into
            // an ERROR broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String refusedType : refused) {
                    // This is a case-insensitive prefix match: a refused type of text/ rejects
                    // text/html; charset=utf-8.
                    if (type.toLowerCase().startsWith(refusedType.toLowerCase())) {
                        throw new IOException("Refused content type " + type);
                    }
                }
            }
            // getContentLength gives -1 when the size is unknown; then done never equals total,
            // and progress is reported by time alone.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each chunk is written, so a cancel stops the copy within one
                    // 8192-byte read.
                    if (isCancelled(uri, requestTime)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Sends at most one PROGRESS per 500 ms, plus one when the last byte of a
                    // known length arrives. Because lastReport starts at 0, the first chunk always
                    // reports.
                    if (System.currentTimeMillis() - lastReport >= 500 || done == total) {
                        lastReport = System.currentTimeMillis();
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        send(intent, "PROGRESS", progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop's break leaves a partial .part file behind.
            if (isCancelled(uri, requestTime)) {
                part.delete();
                send(intent, "CANCELLED", null);
            } else if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + path);
            } else {
                send(intent, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            part.delete();
            Intent error = new Intent();
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            send(intent, "ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Broadcasts a result with the request's URI, path, cache file and autoplay extras, and any
     * extras of more.
     */
    private void send(Intent request, String result, Intent more) {
        // The progress or error intent is reused as the broadcast, so its extras travel with the
        // result.
        Intent intent = more != null ? more : new Intent();
        intent.setAction(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing these extras lets a receiver match the result to its request; absent extras are
        // copied as null.
        for (String name : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA_PREFIX + name, request.getStringExtra(EXTRA_PREFIX + name));
        }
        intent.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        intent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT",
                (PendingIntent) request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
