package com.mivorio.dev413647.app1067517;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/** The HTTP steps of FileDownloader: open the connection, check its content type, write its body to a file. */
final class HttpHelper {

    /** Told of a download's size and progress; onProgress returns true once the download is cancelled. */
    interface ProgressListener {
        /** Number of bytes between two progress reports. */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    private HttpHelper() {
    }

    /** An HTTP(S) connection to url with the given Accept header (none when null), User-Agent and timeouts in ms. */
    static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout,
            int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection))
            throw new MalformedURLException("Not an HTTP URL: " + url);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return (HttpURLConnection) connection;
    }

    /** True when the response's media type, without its parameters, is one of mimeTypes. */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        return type != null && mimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the response body to file, reporting progress to listener every getBufferSize() bytes and at
     * the end. A failed response throws (FileNotFoundException for 404). Returns false, with the partial
     * file deleted, when the listener reports the download cancelled or writing fails.
     */
    static boolean writeToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        InputStream in = connection.getInputStream();
        boolean complete = false;
        try {
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            long step = Math.max(listener.getBufferSize(), 1);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long next = step;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done >= next) {
                        if (listener.onProgress(done))
                            return false;
                        next = done + step;
                    }
                }
                complete = !listener.onProgress(done);
            } finally {
                out.close();
                if (!complete)
                    file.delete();
            }
        } finally {
            in.close();
            connection.disconnect();
        }
        return complete;
    }
}
