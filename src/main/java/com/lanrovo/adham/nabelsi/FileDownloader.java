/*
 * Downloads one URL into a local file on the IntentService worker thread and reports each stage as
 * a local broadcast named BROADCAST_PREFIX plus an event. onHandleIntent checks, in order, that
 * the target file may be written, that the HTTP status is 2xx and that the content type is
 * acceptable. Only then does it send DOWNLOADING, stream the body while sending PROGRESS, and end
 * with DOWNLOADED or CANCELLED. Refusals and IOExceptions end in ERROR instead. The inherited
 * cancelled flag, set by onDestroy, is read between reads of the body.
 */
package com.lanrovo.adham.nabelsi;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread and reports through local broadcasts, each
 * carrying all the extras of the intent that started the download. A failed or cancelled download
 * leaves no partial file behind.
 */
public class FileDownloader extends CacheHelperService {
    private static final String BROADCAST_PREFIX = "com.lanrovo.adham.nabelsi.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Copying every extra of the start intent lets a receiver read FROM_URI, TO_PATH and anything
     * else the caller sent, and so match each event to its request.
     */
    private Intent createBroadcast(String event, Intent startIntent) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(startIntent);
        return intent;
    }

    /**
     * Each early return in onHandleIntent sends one of these, with the start extras plus a
     * readable message.
     */
    private void broadcastError(Intent startIntent, String errorMessage) {
        Intent intent = createBroadcast("ERROR", startIntent);
        intent.putExtra("com.lanrovo.adham.nabelsi.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent startIntent) {
        String fromUri = startIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FROM_URI");
        String toPath = startIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.TO_PATH");
        String acceptHeader = startIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.ACCEPT_HEADER");
        // Without the extra, overwrite is false, so an existing file counts as an error rather
        // than being replaced.
        boolean overwrite = startIntent.getBooleanExtra("com.lanrovo.adham.nabelsi.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = startIntent.getStringArrayListExtra("com.lanrovo.adham.nabelsi.extra.UNACCEPTABLE_MIME_TYPES");

        File file = new File(toPath);
        // Checked before connecting, so no request is made for a path that would be refused, and
        // the existing file is left as it was.
        if (!overwrite && file.exists()) {
            broadcastError(startIntent, "File already exists: " + toPath);
            return;
        }

        HttpURLConnection connection = null;
        // Becomes true only once the output stream is open. An IOException before that, such as a
        // failed connect, must not delete a file this run never wrote, for example one kept when
        // overwrite was set.
        boolean fileCreated = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            // getResponseCode performs the request. Any 2xx passes, such as 204, while 304 or 404
            // end in ERROR.
            int status = connection.getResponseCode();
            if ((status < 200) || (status > 299)) {
                broadcastError(startIntent, "HTTP status " + status + " for " + fromUri);
                return;
            }

            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                int semicolon = contentType.indexOf(';');
                // Parameters after ';' are dropped and the rest is trimmed, so "text/html;
                // charset=utf-8" is compared as "text/html", ignoring case, against each listed
                // type.
                String mimeType = ((semicolon >= 0) ? contentType.substring(0, semicolon) : contentType).trim();
                for (String unacceptable : unacceptableMimeTypes)
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        broadcastError(startIntent, "Unacceptable content type " + mimeType + " for " + fromUri);
                        return;
                    }
            }

            // getContentLength gives -1 when the length is unknown; the int is widened to a long
            // so the percent product below cannot overflow.
            long totalBytes = connection.getContentLength();
            broadcastManager.sendBroadcast(createBroadcast("DOWNLOADING", startIntent));

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                fileCreated = true;
                byte[] buffer = new byte[8192];
                long bytesSoFar = 0;
                int lastPercent = -1;
                int count;
                // cancelled is tested before each read, so a cancel stops the copy within one
                // 8192-byte buffer; the loop then exits normally and both streams close.
                while (!cancelled && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    bytesSoFar += count;

                    // At most one PROGRESS per whole percent; none when the length is unknown.
                    if (totalBytes > 0) {
                        // Example: totalBytes 20000 gives 0% before any read counts (lastPercent
                        // starts at -1), then 40% after 8192 bytes, 81% after 16384 and 100% at
                        // 20000.
                        int percent = (int) (bytesSoFar * 100 / totalBytes);
                        if (percent > lastPercent) {
                            lastPercent = percent;
                            Intent progressIntent = createBroadcast("PROGRESS", startIntent);
                            progressIntent.putExtra("com.lanrovo.adham.nabelsi.extra.PROGRESS_BYTES", bytesSoFar);
                            progressIntent.putExtra("com.lanrovo.adham.nabelsi.extra.TOTAL_BYTES", totalBytes);
                            broadcastManager.sendBroadcast(progressIntent);
                        }
                    }
                }
            }

            // The partial file is removed before CANCELLED goes out, so TO_PATH never holds a
            // truncated download.
            if (cancelled) {
                file.delete();
                broadcastManager.sendBroadcast(createBroadcast("CANCELLED", startIntent));
            } else
                broadcastManager.sendBroadcast(createBroadcast("DOWNLOADED", startIntent));
        } catch (IOException e) {
            if (fileCreated)
                file.delete();
            // The exception's toString, its class name and message, becomes ERROR_MESSAGE.
            broadcastError(startIntent, e.toString());
        } finally {
            // Runs on every exit, including the early ERROR returns inside the try.
            if (connection != null)
                connection.disconnect();
        }
    }
}
