/*
 * Serves download requests on the IntentService worker thread. Each request is checked for an
 * existing target and for cancellation, fetched with HttpURLConnection, streamed to the target
 * file and announced as DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. onStartCommand
 * records CANCEL requests in cancels on the main thread. The worker checks that map before
 * connecting, on every read and after the stream closes. Every broadcast carries the request's
 * extras, so a receiver can tell which download it refers to.
 */
package com.zaldaria;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and tells of it on the local
 * broadcast manager. Each broadcast carries the request's extras. A CANCEL for a URL stops its
 * downloads that started before the CANCEL's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.zaldaria.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.zaldaria.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.zaldaria.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.zaldaria.extra.TIMESTAMP";

    /** The TIMESTAMP of the latest CANCEL for each URL. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** A CANCEL is taken here on the main thread, so that it reaches a download that runs. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without TIMESTAMP is stamped with the current time. The map is concurrent
        // because it is written here and read on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null) {
                cancels.put(from, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The CANCEL still joins the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File to = new File(intent.getStringExtra("com.zaldaria.extra.TO_PATH"));
        // Without OVERWRITE, an existing file ends in ERROR before any connection is made, and the
        // file is left untouched.
        if (!intent.getBooleanExtra("com.zaldaria.extra.OVERWRITE", false) && to.exists()) {
            broadcastError(intent, "File exists: " + to);
            return;
        }
        // A request cancelled while it waited in the queue is reported as CANCELLED without
        // connecting.
        if (isCancelled(intent)) {
            send(event(intent, "CANCELLED"));
            return;
        }
        send(event(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra("com.zaldaria.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes go on; for any other code nothing has been written yet, and finally
            // still disconnects.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zaldaria.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type: " + type);
                return;
            }
            // -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            // FileOutputStream replaces any earlier content of the target.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    // Checked before every write, so after a cancel the chunk just read is not
                    // written.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // A report goes out on the first read that brings the total 65536 bytes or
                    // more past the last report. For example, eight full 8192-byte reads reach
                    // 65536, so that is reported and reported becomes 65536.
                    if (done - reported >= 65536) {
                        reported = done;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // Checked again after the streams close, so a cancel caught in the loop, or during the
            // last read, deletes the partial file.
            if (isCancelled(intent)) {
                to.delete();
                send(event(intent, "CANCELLED"));
                return;
            }
            // A final PROGRESS always comes before DOWNLOADED; with an unknown length, the total
            // sent is the byte count received.
            broadcastProgress(intent, done, total < 0 ? done : total);
            send(event(intent, "DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            to.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancels.get(intent.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP counts as 0, so any cancel for its URL stops it. A download
        // stamped 1000 is stopped by a cancel stamped 1500, but a new request stamped 2000 is not.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    /** A broadcast of the event with the request's extras. */
    private Intent event(Intent request, String event) {
        // The action is the broadcast prefix plus the event name, and the request's extras, among
        // them FROM_URI and TO_PATH, are copied in.
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcastProgress(Intent request, long done, long total) {
        send(event(request, "PROGRESS").putExtra("com.zaldaria.extra.PROGRESS_BYTES", done)
                .putExtra("com.zaldaria.extra.TOTAL_BYTES", total));
    }

    private void broadcastError(Intent request, String message) {
        send(event(request, "ERROR").putExtra("com.zaldaria.extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
