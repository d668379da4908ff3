package com.bramemex.laguminangandrarespatimp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL (HTTP or HTTPS) into a file on the calling thread, reporting progress to a
 * callback that can stop it.
 */
public final class FileTransfer {

    public interface TransferCallback {

        /**
         * How many more bytes arrive between two progress reports.
         */
        int getBufferSize();

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long offset);

        void setTotalBytes(long totalBytes);
    }

    private FileTransfer() {
    }

    /**
     * A reply that is not 2xx, or whose MIME type is unacceptable, throws an IOException saying
     * why, and nothing is written.
     */
    public static void download(final String fromUri, final File toFile, final String acceptHeader,
                                final Collection<String> unacceptableMimeTypes,
                                final TransferCallback callback) throws IOException {

        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {

            if (acceptHeader != null) {

                connection.setRequestProperty("Accept", acceptHeader);
            }

            final int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {

                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {

                final String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {

                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }

            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {

                final byte[] buffer = new byte[8192];
                long offset = 0;
                long nextReport = callback.getBufferSize();
                int count;
                while ((count = in.read(buffer)) != -1) {

                    out.write(buffer, 0, count);
                    offset += count;
                    if (offset >= nextReport) {

                        if (callback.onProgress(offset)) {

                            return;
                        }
                        nextReport = offset + callback.getBufferSize();
                    }
                }
                callback.onProgress(offset);
            }
        } finally {

            connection.disconnect();
        }
    }
}
