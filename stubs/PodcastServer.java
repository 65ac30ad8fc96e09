/*
 * PodcastServer: a stand-in for the podcasts' web server, for the start example on this machine.
 * Tests never use it (they serve their own data on port 0).
 *
 * Run from the repository root:  java stubs/PodcastServer.java  [www folder, default stubs/www]
 * It listens on localhost, port PORT, and serves:
 *   /files/...            the remote episode files under stubs/www (any file there, type by extension);
 *   /feeds/NAME.xml       an RSS 2.0 feed made from the folder stubs/www/feeds/NAME/: its episode files and
 *                         its episodes.txt (the feed's title and each episode's title, date, duration, text);
 *   /live                 a live stream: endless silent WAV audio, paced at BITRATE, counting its listeners;
 *   /7.html               the live stream server's status line (SHOUTcast v1 form):
 *                         CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PodcastServer {
    /** The one place the port is set; the podcasts' arrays name http://localhost:8470/... */
    static final int PORT = 8470;

    /** The live stream: 8 kHz, 8-bit, mono PCM silence, so 64 kbit/s. */
    static final int SAMPLE_RATE = 8000;
    static final int BITRATE = SAMPLE_RATE * 8 / 1000;
    static final int MAX_LISTENERS = 32;
    static final String STREAM_TITLE = "Silence, live from the stand-in server";

    static final Pattern FEED = Pattern.compile("/feeds/([A-Za-z0-9_.-]+)\\.xml");

    final Path root;
    int currentListeners;
    int peakListeners;
    /** Connections now open per client address; its size is the count of unique listeners. */
    final Map<String, Integer> listenerAddresses = new HashMap<>();

    PodcastServer(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        PodcastServer server = new PodcastServer(Paths.get(args.length > 0 ? args[0] : "stubs/www"));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (IOException e) {
                // The client went away.
            } finally {
                exchange.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("PodcastServer: serving " + server.root + " on http://localhost:" + PORT + "/");
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher feed = FEED.matcher(path);
        if ("/live".equals(path)) {
            live(exchange);
        } else if ("/7.html".equals(path)) {
            send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
        } else if (feed.matches() && Files.isRegularFile(root.resolve("feeds").resolve(feed.group(1)).resolve("episodes.txt"))) {
            send(exchange, 200, "application/rss+xml; charset=utf-8", feed(exchange, feed.group(1)));
        } else {
            Path file = root.resolve(path.substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                send(exchange, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "m4a": return "audio/mp4";
            case "xml": return "application/xml";
            case "html": return "text/html";
            case "txt": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    synchronized String status() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + BITRATE + "," + STREAM_TITLE + "</body></html>";
    }

    /**
     * The feed of the folder feeds/NAME. Its episodes.txt has tab-separated lines: one
     * "channel, title, description", then one "file, title, pubDate (RFC 822), duration (h:mm:ss),
     * description" per episode, in the feed's order; lines starting with # are comments.
     */
    byte[] feed(HttpExchange exchange, String name) throws IOException {
        Path folder = root.resolve("feeds").resolve(name);
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + PORT) + "/feeds/" + name + "/";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n");
        List<String> lines = Files.readAllLines(folder.resolve("episodes.txt"), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            if ("channel".equals(f[0])) {
                xml.append("<title>").append(escape(f[1])).append("</title>\n<link>").append(base)
                        .append("</link>\n<description>").append(escape(f[2])).append("</description>\n");
                continue;
            }
            Path file = folder.resolve(f[0]);
            xml.append("<item>\n<title>").append(escape(f[1])).append("</title>\n")
                    .append("<description>").append(escape(f[4])).append("</description>\n")
                    .append("<pubDate>").append(escape(f[2])).append("</pubDate>\n")
                    .append("<itunes:duration>").append(escape(f[3])).append("</itunes:duration>\n")
                    .append("<enclosure url=\"").append(escape(base + f[0])).append("\" type=\"")
                    .append(contentType(f[0])).append("\" length=\"").append(Files.size(file)).append("\"/>\n")
                    .append("</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Endless silence after a WAV header that claims a very long data chunk, paced at the bitrate. */
    void live(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.merge(address, 1, Integer::sum);
        }
        try {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(Integer.MAX_VALUE - 36));
            byte[] tenth = new byte[SAMPLE_RATE / 10];
            Arrays.fill(tenth, (byte) 0x80);
            long next = System.nanoTime();
            while (true) {
                out.write(tenth);
                out.flush();
                next += 100_000_000L;
                long wait = (next - System.nanoTime()) / 1_000_000L;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
                listenerAddresses.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    static byte[] wavHeader(int dataLength) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return b.array();
    }
}
