/*
 * Runs queued download requests one at a time on IntentService's worker thread, copies each
 * response into a local file and reports every stage as a local broadcast. Cancels arrive on the
 * main thread in onStartCommand and are stored in cancelTimes. The worker reads that map before
 * connecting, after every buffer and after the copy. Each broadcast carries the request's extras,
 * so receivers can match it to its request.
 */
package nl.ixvarex.apps;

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
 * Downloads FROM_URI over http(s) into TO_PATH, one request at a time. Broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES as long; TOTAL_BYTES is -1 when the server gives no
 * length), and then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). Every broadcast carries
 * all extras of the request. A response whose MIME type is listed in UNACCEPTABLE_MIME_TYPES is
 * refused. The action CANCEL cancels the requests for FROM_URI made up to its TIMESTAMP, whether
 * running or still queued; an unfinished file is deleted.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "nl.ixvarex.apps.FileDownloader.action.CANCEL";

    /** The time of the latest cancel for each uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader () {
        super("FileDownloader");
    }

    /** Records a cancel at once (on the main thread), since the worker may be busy downloading. */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (CANCEL.equals(intent.getAction())) {
            // A later cancel for the same uri replaces the earlier time, so only the newest cutoff
            // counts.
            cancelTimes.put(intent.getStringExtra("nl.ixvarex.apps.extra.FROM_URI"),
                    intent.getLongExtra("nl.ixvarex.apps.extra.TIMESTAMP", 0L));
        }
        // The cancel intent is passed on too, so the service stops once all requests are done.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled (String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a cancel stamped 1200 stops requests stamped 1000 or 1200, but one stamped 1300
        // still runs; a uri that was never cancelled is never stopped.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast (String action, Intent request) {
        Intent intent = new Intent("nl.ixvarex.apps.FileDownloader.broadcast." + action);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent (Intent request) {
        if (CANCEL.equals(request.getAction())) {
            // The cancel was already recorded in onStartCommand; here it only takes its turn in
            // the queue.
            return;
        }
        String fromUri = request.getStringExtra("nl.ixvarex.apps.extra.FROM_URI");
        String toPath = request.getStringExtra("nl.ixvarex.apps.extra.TO_PATH");
        long timestamp = request.getLongExtra("nl.ixvarex.apps.extra.TIMESTAMP", 0L);
        // A request cancelled while still queued ends before any connection or file is made.
        if (isCancelled(fromUri, timestamp)) {
            broadcast("CANCELLED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("nl.ixvarex.apps.extra.ACCEPT_HEADER"));
            try (InputStream in = connection.getInputStream()) {
                // the MIME type without parameters such as "; charset=utf-8"
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> refused = request.getStringArrayListExtra("nl.ixvarex.apps.extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    request.putExtra("nl.ixvarex.apps.extra.ERROR_MESSAGE", "Unacceptable content type " + type + ": " + fromUri);
                    broadcast("ERROR", request);
                    // Returning here closes the stream and disconnects in finally; no file has
                    // been created yet.
                    return;
                }
                long total = connection.getContentLength();
                long bytes = 0;
                long lastProgressTime = 0;
                File file = new File(toPath);
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    // The loop stops at end of stream or as soon as a cancel is recorded, copying
                    // at most 16384 bytes per step.
                    for (int count; (count = in.read(buffer)) > 0 && !isCancelled(fromUri, timestamp); ) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // at most two progress updates a second, which the notification follows
                        long now = System.currentTimeMillis();
                        // lastProgressTime starts at 0, so the first buffer always reports. After
                        // an update at time t, a buffer at t+200 sends none and one at t+600 sends
                        // the next.
                        if (now - lastProgressTime >= 500) {
                            lastProgressTime = now;
                            // This is a copy, so the progress extras do not stay on the request
                            // used by later broadcasts.
                            Intent progress = new Intent(request);
                            progress.putExtra("nl.ixvarex.apps.extra.PROGRESS_BYTES", bytes);
                            progress.putExtra("nl.ixvarex.apps.extra.TOTAL_BYTES", total);
                            broadcast("PROGRESS", progress);
                        }
                    }
                } catch (IOException e) {
                    // A failed write removes the partial file, then the outer catch reports ERROR.
                    file.delete();
                    throw e;
                }
                // Checked again because the loop also stops on a cancel, and that case must not be
                // reported as DOWNLOADED.
                if (isCancelled(fromUri, timestamp)) {
                    file.delete();
                    broadcast("CANCELLED", request);
                } else {
                    broadcast("DOWNLOADED", request);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a malformed url, an error response or a write error, ends as
            // ERROR with the exception's text.
            request.putExtra("nl.ixvarex.apps.extra.ERROR_MESSAGE", e.toString());
            broadcast("ERROR", request);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
