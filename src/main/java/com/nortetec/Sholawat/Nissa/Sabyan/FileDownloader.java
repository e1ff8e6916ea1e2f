/*
 * An IntentService that works through download requests one after another on its worker thread.
 * onStartCommand runs first, on the main thread, and records cancels in a synchronized set that
 * the download loop polls between buffers; the request is then queued like any other.
 * onHandleIntent checks the extras, reports at once when the target already exists, and otherwise
 * downloads into a temporary file through download, renames it over the target and broadcasts the
 * outcome with the URI, the path and the autoplay flag.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The copy is written to TO_PATH + ".part" and renamed when
 * complete, so TO_PATH only ever holds a whole file; without OVERWRITE an existing TO_PATH is
 * reported as downloaded at once. A reply whose Content-Type is listed in
 * UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.nortetec.Sholawat.Nissa.Sabyan.FileDownloader.action.CANCEL";

    static final String EXTRA_FROM_URI = "com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.nortetec.Sholawat.Nissa.Sabyan.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.nortetec.Sholawat.Nissa.Sabyan.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.nortetec.Sholawat.Nissa.Sabyan.extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = "com.nortetec.Sholawat.Nissa.Sabyan.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.nortetec.Sholawat.Nissa.Sabyan.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = "com.nortetec.Sholawat.Nissa.Sabyan.extra.ERROR_MESSAGE";

    static final String BCAST_DOWNLOADING = "com.nortetec.Sholawat.Nissa.Sabyan.FileDownloader.broadcast.DOWNLOADING";
    static final String BCAST_DOWNLOADED = "com.nortetec.Sholawat.Nissa.Sabyan.FileDownloader.broadcast.DOWNLOADED";
    static final String BCAST_CANCELLED = "com.nortetec.Sholawat.Nissa.Sabyan.FileDownloader.broadcast.CANCELLED";
    static final String BCAST_ERROR = "com.nortetec.Sholawat.Nissa.Sabyan.FileDownloader.broadcast.ERROR";

    /**
     * URIs whose download is to stop. Filled on the main thread; a download removes its URI when
     * it stops, and the queued CANCEL removes it when no download did.
     */
    private final Set<String> cancels = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so a CANCEL reaches the download that onHandleIntent is running
     * now. The CANCEL is still queued; onHandleIntent then clears it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only CANCEL is looked at here; every intent, CANCEL included, still goes to super, so it
        // is also queued for onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancels.add(uri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // By the time a CANCEL is dequeued, the requests queued before it have finished; removing
        // the mark keeps it from stopping a request for the same URI queued after it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancels.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        // A missing or empty URI or path is reported as an ERROR, and fromUri may then be null in
        // the broadcast.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(fromUri, "Nothing to download");
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE an existing file counts as done: there is no network access and no
        // DOWNLOADING broadcast.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast(BCAST_DOWNLOADED, fromUri, toPath, autoplay);
            return;
        }
        broadcast(BCAST_DOWNLOADING, fromUri, toPath, autoplay);
        // For toPath "/c/a.mp3" the bytes go to "/c/a.mp3.part" until the rename.
        File part = new File(toPath + ".part");
        try {
            boolean complete = download(fromUri, part, intent.getStringExtra(EXTRA_ACCEPT_HEADER),
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES));
            if (!complete) {
                // A cancelled download leaves no partial file behind.
                part.delete();
                broadcast(BCAST_CANCELLED, fromUri, toPath, autoplay);
                return;
            }
            // The old target is deleted first because renameTo is not guaranteed to replace an
            // existing file; a failed rename becomes an IOException and so an ERROR.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(BCAST_DOWNLOADED, fromUri, toPath, autoplay);
        } catch (IOException e) {
            part.delete();
            // Some IOExceptions carry no message, so toString supplies at least the exception's
            // class name.
            broadcastError(fromUri, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Copies the reply for fromUri into file. Returns false when the download was cancelled, and
     * throws when the reply is a failure or has an unacceptable type.
     */
    private boolean download(String fromUri, File file, String accept, List<String> unacceptable)
            throws IOException {
        // Any scheme that URL supports is opened; only HTTP(S) connections get the status check,
        // so other schemes go straight to reading.
        URLConnection connection = new URL(fromUri).openConnection();
        try {
            // Fifteen seconds each for connecting and for any single read; a timeout surfaces as
            // an IOException and so as an ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                // getResponseCode sends the request; any status outside 200 to 299, such as 404,
                // aborts before the output file is opened.
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
            }
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg",
                // so the list must hold lower-case types without parameters.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            InputStream in = connection.getInputStream();
            // The output stream is created only after the checks pass, so a refused reply never
            // creates the .part file.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancels are checked after each read and before the write, so at most one
                    // buffer is read after a CANCEL; remove both tests for the mark and consumes
                    // it.
                    if (cancels.remove(fromUri)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                }
                // A cancel that arrives after the last read still counts, and removing it here
                // keeps it from stopping a later download of the same URI.
                return !cancels.remove(fromUri);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private void broadcast(String action, String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * An error broadcast carries only the URI and the message, with no path or autoplay flag.
     */
    private void broadcastError(String fromUri, String message) {
        Intent intent = new Intent(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}

