/*
 * load receives the stream's uri, builds the status page's address from it, requests that page and
 * reads the whole answer as text through read. An answer below 400 goes to parse. When parse finds
 * no status line, or the code is 400 or above, badPage wraps the page with the matching error
 * code. A failure while opening or reading gives an empty result instead, and the connection is
 * disconnected on every path.
 */
package com.mivorio.dev413647.app1067517;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status of a live stream's server: the one-line page 7.html on the stream's host and
 * port, "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
 * inside the page's body. A page that is other HTML comes back with its error code, the page,
 * and the page's title and first image; no answer at all gives StreamInfo.empty().
 */
public class FetchTrackInfoTask extends TrackInfoTask<String> {

    /**
     * Non-greedy and DOTALL: takes the content of the first body element, even across line breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Captures an img tag's src value as written, quoted or not, up to a quote, whitespace or >;
     * e.g. <img class=x src='logo.png'> yields logo.png.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]*\\ssrc\\s*=\\s*[\"']?([^\"'\\s>]+)",
            Pattern.CASE_INSENSITIVE);

    public FetchTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo load(String uri) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            // Keeps the stream's protocol, host and port and replaces its path and query with
            // /7.html; a uri without a port gives -1 here, which means the protocol's default
            // port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The servers answer a player, not a browser, with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // Error answers are read from the error stream, which is null when the server sent no
            // body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String html = in != null ? read(in) : "";
            if (code < 400) {
                StreamInfo info = parse(html);
                if (info != null) {
                    return info;
                }
            }
            // A page with a code of 400 or above is never parsed, even if it holds a status line.
            return badPage(html, code < 400 ? StreamInfo.ERROR_NOT_STATUS_LINE : StreamInfo.ERROR_PAGE);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The status line of a 7.html page, or null when the page holds none.
     */
    static StreamInfo parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title: 12,1,40,100,9,128,Artist, Song gives
        // 12 current listeners, bitrate 128 and the title Artist, Song.
        String[] fields = body.group(1).trim().split(",", 7);
        // Fewer than seven fields, or any of the first six not an integer, means the body is not a
        // status line.
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.current = fields[6].trim();
        return info;
    }

    private static StreamInfo badPage(String html, int error) {
        StreamInfo info = new StreamInfo();
        info.error = error;
        info.html = html;
        Matcher title = TITLE.matcher(html);
        if (title.find()) {
            info.title = title.group(1).trim();
        }
        Matcher image = IMAGE.matcher(html);
        if (image.find()) {
            info.logo = image.group(1);
        }
        return info;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole answer is decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
