/*
 * Requests without an action run one after another on the service's single worker thread, each
 * streaming the response into a ".part" file beside TO_PATH and renaming it into place only when
 * complete. Cancels take two steps: onStartCommand, on the calling thread, adds the URI to a
 * shared concurrent set that the worker polls between reads, and the CANCEL intent's own later
 * turn in the queue removes it again. Every broadcast is a local one carrying a copy of the
 * request's extras, so receivers can tell which download it concerns.
 */
package com.cytabex.appssinhala;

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
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. It broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED once the whole file is at TO_PATH,
 * or CANCELLED, or ERROR (ERROR_MESSAGE), each with the request's extras. A response whose content
 * type is in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops a running or queued
 * download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.cytabex.appssinhala.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.cytabex.appssinhala.FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = "com.cytabex.appssinhala.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.cytabex.appssinhala.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.cytabex.appssinhala.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.cytabex.appssinhala.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.cytabex.appssinhala.extra.ERROR_MESSAGE";
    /**
     * Minimum gap between PROGRESS broadcasts during the copy loop; the final PROGRESS after the
     * rename is sent regardless.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** URIs whose cancel arrived; read by the worker thread while it downloads. */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is noted here on the calling thread, so it reaches a download already running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only cancels are recorded here; every intent, cancel or not, is still passed on to the
        // worker queue below.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // The cancel's own turn in the queue clears its URI, so a request for the same URI queued
        // after the cancel downloads normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has run by now.
            cancelledUris.remove(fromUri);
        } else if (intent.getAction() == null) {
            download(intent, fromUri, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        }
    }

    private void download(Intent request, String fromUri, String toPath) {
        // Missing extras are reported as ERROR before any connection is opened.
        if (fromUri == null || toPath == null || toPath.length() == 0) {
            send(broadcast(request, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, "No file to download"));
            return;
        }
        // A request still waiting in the queue when its cancel arrived is answered with CANCELLED
        // without contacting the server.
        if (cancelledUris.contains(fromUri)) {
            send(broadcast(request, "CANCELLED"));
            return;
        }
        final File target = new File(toPath);
        // Bytes go to this side file so that a reader of TO_PATH sees either nothing or the
        // finished file.
        final File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200..299 fails, e.g. 404 / 100 = 4, and the IOException takes the
            // ERROR path.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && refused != null) {
                // Parameters are dropped before the lookup: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // getContentLength() is -1 when the server gives no length; that value is broadcast as
            // TOTAL_BYTES until the final progress message.
            final long total = connection.getContentLength();
            target.getParentFile().mkdirs();
            send(broadcast(request, "DOWNLOADING"));

            long done = 0;
            // Starting at 0 makes the first chunk's progress broadcast go out at once.
            long lastProgress = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after each read and before the write, so a cancel stops the copy
                    // within one buffer of 16384 bytes.
                    if (cancelledUris.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        send(broadcast(request, "PROGRESS")
                                .putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // A cancelled copy leaves no partial file behind and never touches TO_PATH.
            if (cancelled) {
                partial.delete();
                send(broadcast(request, "CANCELLED"));
            } else if (!partial.renameTo(target)) {
                throw new IOException("Unable to write " + target.getName());
            } else {
                send(broadcast(request, "PROGRESS")
                        .putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total < 0 ? done : total));
                send(broadcast(request, "DOWNLOADED"));
            }
        } catch (IOException e) {
            partial.delete();
            // Some exceptions have no message; toString() then supplies at least the class name.
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            send(broadcast(request, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, message));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent broadcast(Intent request, String result) {
        // The action is the prefix plus the result name, e.g. the prefix followed by "PROGRESS";
        // putExtras copies every extra of the request, including FROM_URI and TO_PATH.
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
