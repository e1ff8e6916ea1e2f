/*
 * Runs the HTTP request on AsyncTask's background thread and hands the outcome to the listener on
 * the main thread. doInBackground stores the URL and an error code in fields that onPostExecute
 * reads afterwards. A null result is the only sign of failure, so on failure the listener always
 * gets onLoadError first and then onTrackInfoLoaded with the shared empty stats.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast status page (/7.html at the root of the stream's server) and
 * reports its figures. Always ends in onTrackInfoLoaded, with StreamStats.none() after an error
 * it has reported through onLoadError.
 */
class UrlTrackInfoTask extends TrackInfoTask<String, StreamStats> {

    /** Receives the outcome on the main thread. */
    interface LoadListener {
        void onTrackInfoLoaded(StreamStats stats);

        /** @param streamUrl the stream URL whose page failed; errorType -1 unreadable, -2 timeout, -3 malformed */
        void onLoadError(String streamUrl, int errorType);
    }

    static final int ERROR_UNREADABLE = -1;
    private static final int ERROR_TIMEOUT = -2;
    static final int ERROR_MALFORMED = -3;
    private static final int TIMEOUT_MS = 4000;

    private final LoadListener listener;
    /**
     * Set in doInBackground and read in onPostExecute on the main thread.
     */
    private String streamUrl;
    private int errorType;

    UrlTrackInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... params) {
        streamUrl = params[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast v1 answers /7.html only to clients that call themselves a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200 counts as unreadable.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorType = ERROR_UNREADABLE;
                    return null;
                }
                StreamStats stats = parse(readBody(connection.getInputStream()));
                if (stats == null) {
                    errorType = ERROR_MALFORMED;
                }
                return stats;
            } finally {
                // Runs on every path out of the try, including the returns and any IOException
                // from reading.
                connection.disconnect();
            }
        } catch (SocketTimeoutException e) {
            errorType = ERROR_TIMEOUT;
        } catch (IOException e) {
            errorType = ERROR_UNREADABLE;
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (stats == null) {
            listener.onLoadError(streamUrl, errorType);
            stats = StreamStats.none();
        }
        listener.onTrackInfoLoaded(stats);
    }

    /**
     * Parses CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
     * SONGTITLE from the page's body; the title may itself hold commas. Null when malformed.
     */
    private static StreamStats parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searched from after the opening tag, so the closing tag found always lies after it.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps commas in the title. For example, <body>3,1,10,100,2,128,Artist -
        // Song, Live</body> gives the title "Artist - Song, Live".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // &amp; is replaced last, so an encoded "&amp;lt;" becomes the text "&lt;" rather than
        // "<".
        String title = fields[6].trim().replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        return new StreamStats(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
