package com.mivorio.dev842139.app976894;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a url into a file over HTTP, reporting progress to a listener that can stop it.
 */
public class DownloadHelper {

    public interface ProgressListener {
        // number of bytes between two progress reports
        int getProgressInterval();

        // returns true to stop the download
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * A response with an error code or one of the unacceptable content types throws an
     * IOException. A stopped or failed download leaves no file behind.
     */
    public static void download(String fromUri, File to, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type: " + mimeType);
                    }
                }
            }
            // 0 when the server does not tell
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextReport = listener.getProgressInterval();
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        stopped = listener.onProgress(bytes);
                        nextReport = bytes + listener.getProgressInterval();
                    }
                }
                // a last report, which also tells whether the download was stopped meanwhile
                if (!stopped) {
                    stopped = listener.onProgress(bytes);
                }
            } catch (IOException e) {
                stopped = true;
                throw e;
            } finally {
                in.close();
                out.close();
                if (stopped) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
