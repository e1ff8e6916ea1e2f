/*
 * Stand-in for the outside servers the app's shipped data points at: the podcast host (the RSS
 * feed /podcast.xml and its audio files under /media/) and the Shoutcast radio server (the live
 * stream /live and its status page /7.html). It runs on localhost only and computes everything it
 * serves from the WAV files of its media folder and from the listeners connected to /live.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on localhost playing podcast host and Shoutcast radio for runs and tests.
 * Port: system property standin.port (default 18089). Media folder: system property
 * standin.media (default stubs/standin/media under the working directory).
 */
public final class StandInServer {
    /** The listener limit the status page reports. */
    private static final int MAX_LISTENERS = 32;

    private static StandInServer running;

    private final HttpServer http;
    private final ExecutorService executor;
    private final File mediaDir = new File(System.getProperty("standin.media", "stubs/standin/media"));
    /** The radio plays from this moment on, whether anyone listens or not. */
    private final long startMillis = System.currentTimeMillis();
    /** Open /live connections per client address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int peakListeners;

    /** Starts the server, or returns the one already running in this JVM. */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            running = new StandInServer(Integer.getInteger("standin.port", 18089));
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start();
        System.out.println("Stand-in server on http://localhost:" + server.port() + "/ serving "
                + server.mediaDir.getAbsolutePath());
    }

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // /live holds its thread for as long as the listener stays, so each exchange gets one.
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "standin-http");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Stops serving and drops the open streams. */
    public void stop() {
        synchronized (StandInServer.class) {
            if (running == this) {
                running = null;
            }
        }
        http.stop(0);
        executor.shutdownNow();
    }

    private int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                serveFile(exchange, path.substring("/media/".length()));
            } else if (path.equals("/podcast.xml")) {
                send(exchange, 200, "application/rss+xml; charset=utf-8", feed());
            } else if (path.equals("/live")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html; charset=utf-8", status());
            } else if (path.equals("/page.html")) {
                send(exchange, 200, "text/html; charset=utf-8", page());
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found: " + path + "\n");
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(mediaDir, name);
        if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
            send(exchange, 404, "text/plain; charset=utf-8", "No such media file: " + name + "\n");
            return;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        exchange.getResponseHeaders().set("Content-Type", lower.endsWith(".wav") ? "audio/wav"
                : lower.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** RSS 2.0 with one item per WAV file, its enclosure pointing back at /media/. */
    private String feed() throws IOException {
        List<Wav> tracks = tracks();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>Stand-in Podcast</title>\n")
                .append("<link>http://localhost:").append(port()).append("/podcast.xml</link>\n")
                .append("<description>").append(tracks.size()).append(" episodes from the stand-in server's media folder</description>\n");
        for (Wav track : tracks) {
            xml.append("<item>\n<title>").append(escape(track.title())).append("</title>\n")
                    .append("<description>").append(escape(track.describe())).append("</description>\n")
                    .append("<enclosure url=\"").append(escape(mediaUrl(track.file.getName())))
                    .append("\" length=\"").append(track.file.length()).append("\" type=\"audio/wav\"/>\n</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private String mediaUrl(String name) {
        try {
            return new URI("http", null, "localhost", port(), "/media/" + name, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /**
     * An endless WAV stream of the looped programme, sent at real-time pace from the radio's
     * current position, for as long as the listener stays.
     */
    private void stream(HttpExchange exchange) throws IOException {
        Programme programme = new Programme(tracks());
        if (programme.pcm.length == 0) {
            send(exchange, 503, "text/plain; charset=utf-8", "Nothing on air\n");
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners.merge(address, 1, Integer::sum);
            peakListeners = Math.max(peakListeners, currentListeners());
        }
        try {
            // Answers with a plain HTTP 200 and audio/wav, where a SHOUTcast v1 server answers
            // with an ICY 200 OK status line, icy- headers and MP3 or AAC audio.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0); // chunked
            OutputStream out = exchange.getResponseBody();
            out.write(programme.header());
            long sent = position(programme);
            while (!Thread.currentThread().isInterrupted()) {
                long now = position(programme);
                while (sent < now) {
                    int offset = (int) (sent % programme.pcm.length);
                    int length = (int) Math.min(now - sent, programme.pcm.length - offset);
                    out.write(programme.pcm, offset, length);
                    sent += length;
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server is stopping.
        } finally {
            synchronized (this) {
                listeners.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
            }
        }
    }

    /** Shoutcast v1 status: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
    private String status() throws IOException {
        Programme programme = new Programme(tracks());
        boolean onAir = programme.pcm.length > 0;
        String title = onAir ? programme.titleAt(position(programme)) : "";
        int bitrate = onAir ? programme.byteRate * 8 / 1000 : 0;
        synchronized (this) {
            return "<html><body>" + currentListeners() + "," + (onAir ? 1 : 0) + "," + peakListeners + ","
                    + MAX_LISTENERS + "," + listeners.size() + "," + bitrate + "," + escape(title)
                    + "</body></html>";
        }
    }

    /** A plain HTML page listing what the server holds. */
    private String page() throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Stand-in server</title></head><body>\n<h1>Stand-in server</h1>\n<ul>\n");
        for (Wav track : tracks()) {
            html.append("<li><a href=\"").append(escape(mediaUrl(track.file.getName()))).append("\">")
                    .append(escape(track.title())).append("</a></li>\n");
        }
        return html.append("</ul>\n<p><a href=\"/live\">Live</a> (").append(currentListeners())
                .append(" listening), <a href=\"/podcast.xml\">podcast</a></p>\n</body></html>\n").toString();
    }

    private synchronized int currentListeners() {
        int count = 0;
        for (int n : listeners.values()) {
            count += n;
        }
        return count;
    }

    /** The radio's byte offset into its (looped) programme now. */
    private long position(Programme programme) {
        long bytes = (System.currentTimeMillis() - startMillis) * programme.byteRate / 1000;
        return bytes - bytes % programme.blockAlign;
    }

    /** The WAV files of the media folder, by name. */
    private List<Wav> tracks() throws IOException {
        File[] files = mediaDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".wav"));
        List<Wav> tracks = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                tracks.add(new Wav(file));
            }
        }
        return tracks;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One WAV file: its RIFF INFO tags, its format chunk and its PCM data. */
    private static final class Wav {
        final File file;
        final Map<String, String> tags = new HashMap<>();
        byte[] fmt;
        byte[] pcm;
        int byteRate;
        int blockAlign;

        Wav(File file) throws IOException {
            this.file = file;
            ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            for (int pos = 12; pos + 8 <= bytes.limit(); ) {
                String id = fourCc(bytes, pos);
                int start = pos + 8;
                int size = Math.min(bytes.getInt(pos + 4), bytes.limit() - start);
                if (size < 0) {
                    break;
                }
                if (id.equals("fmt ") && size >= 16) {
                    fmt = Arrays.copyOfRange(bytes.array(), start, start + size);
                    byteRate = bytes.getInt(start + 8);
                    blockAlign = Math.max(1, bytes.getShort(start + 12));
                } else if (id.equals("data")) {
                    pcm = Arrays.copyOfRange(bytes.array(), start, start + size);
                } else if (id.equals("LIST") && size >= 4 && fourCc(bytes, start).equals("INFO")) {
                    for (int tag = start + 4; tag + 8 <= start + size; ) {
                        int length = Math.min(bytes.getInt(tag + 4), start + size - tag - 8);
                        String value = new String(bytes.array(), tag + 8, length, StandardCharsets.UTF_8);
                        tags.put(fourCc(bytes, tag), value.replace("\0", "").trim());
                        tag += 8 + length + (length & 1);
                    }
                }
                pos = start + size + (size & 1);
            }
        }

        String title() {
            return tags.getOrDefault("INAM", file.getName());
        }

        /** Artist, album, year and length, as far as known. */
        String describe() {
            StringBuilder text = new StringBuilder();
            for (String key : new String[] {"IART", "IPRD", "ICRD"}) {
                if (tags.containsKey(key)) {
                    text.append(tags.get(key)).append(", ");
                }
            }
            if (pcm != null && byteRate > 0) {
                text.append(String.format(Locale.US, "%.1f s", pcm.length / (double) byteRate));
            }
            return text.length() > 0 ? text.toString() : file.getName();
        }

        private static String fourCc(ByteBuffer bytes, int pos) {
            return new String(bytes.array(), pos, 4, StandardCharsets.US_ASCII);
        }
    }

    /** The looped programme of /live: the PCM of every WAV sharing the first one's format. */
    private static final class Programme {
        final byte[] pcm;
        final byte[] fmt;
        final int byteRate;
        final int blockAlign;
        private final List<Integer> starts = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        Programme(List<Wav> tracks) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            Wav first = null;
            for (Wav track : tracks) {
                if (track.fmt == null || track.pcm == null || (first != null && !Arrays.equals(track.fmt, first.fmt))) {
                    continue;
                }
                first = first == null ? track : first;
                starts.add(all.size());
                titles.add(track.title());
                all.write(track.pcm, 0, track.pcm.length - track.pcm.length % track.blockAlign);
            }
            pcm = all.toByteArray();
            fmt = first == null ? null : first.fmt;
            byteRate = first == null ? 0 : first.byteRate;
            blockAlign = first == null ? 1 : first.blockAlign;
        }

        /** The title of the track playing at a radio position. */
        String titleAt(long position) {
            int offset = (int) (position % pcm.length);
            int index = 0;
            while (index + 1 < starts.size() && starts.get(index + 1) <= offset) {
                index++;
            }
            return titles.get(index);
        }

        /** A WAV header of unknown (maximal) length for the endless stream. */
        byte[] header() {
            ByteBuffer header = ByteBuffer.allocate(28 + fmt.length).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVE".getBytes(StandardCharsets.US_ASCII));
            header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(fmt.length).put(fmt);
            header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
            return header.array();
        }
    }
}
