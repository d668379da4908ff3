/*
 * Downloads files on an IntentService worker thread, one queued request at a time, and reports
 * each stage through local broadcasts. onHandleIntent reads the request extras and calls download,
 * which resolves the target file, holds a Wi-Fi lock and runs FileTransfer with a
 * DownloadProgressListener that broadcasts progress. Cancel intents are handled on the main thread
 * in onStartCommand, which sets the shared volatile cancelled flags that the listener checks on
 * each progress callback. Every broadcast copies the request's extras and adds EXTRA_FROM_URI, so
 * receivers can tell which request it concerns.
 */
package com.bramemex.laguminangandrarespatimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action of a start intent that stops the current download; it carries EXTRA_FROM_URI and
     * optionally EXTRA_TIMESTAMP to pick which download it applies to.
     */
    public static final String ACTION_CANCEL = "com.bramemex.laguminangandrarespatimp3.FileDownloader.action.CANCEL";

    /**
     * Local broadcast actions, sent through broadcastManager and so only delivered to receivers
     * inside this app's process.
     */
    public static final String BROADCAST_CANCELLED = "com.bramemex.laguminangandrarespatimp3.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.bramemex.laguminangandrarespatimp3.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.bramemex.laguminangandrarespatimp3.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.bramemex.laguminangandrarespatimp3.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.bramemex.laguminangandrarespatimp3.FileDownloader.broadcast.PROGRESS";

    /**
     * Keys for extras read from start intents and written to the outgoing broadcasts.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.bramemex.laguminangandrarespatimp3.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bramemex.laguminangandrarespatimp3.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_FROM_URI = "com.bramemex.laguminangandrarespatimp3.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.bramemex.laguminangandrarespatimp3.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.bramemex.laguminangandrarespatimp3.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.bramemex.laguminangandrarespatimp3.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.bramemex.laguminangandrarespatimp3.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.bramemex.laguminangandrarespatimp3.extra.TOTAL_BYTES";

    /**
     * Set on BROADCAST_ERROR to the exception message or to the text of a string resource.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.bramemex.laguminangandrarespatimp3.extra.ERROR_MESSAGE";

    /**
     * Set by cancel requests and onDestroy on the main thread, cleared for each download and read
     * on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the transfer now running, replaced for each download; onStartCommand and
     * onDestroy set its flag from the main thread, hence volatile.
     */
    volatile DownloadProgressListener progressListener;
    /**
     * URI and timestamp of the current request, compared by onStartCommand against each cancel
     * request.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Assigned in onCreate, so broadcasts can only be sent after the service has been created.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {

        // The name is given to the worker thread on which the IntentService runs onHandleIntent.
        super("FileDownloader");
    }

    /**
     * Downloads fromUri to toPath, or to a file with a guessed name inside toPath when it is a
     * directory. The accept header and the unacceptable MIME types are handed to the transfer.
     * Returns the target file, or null when the parameters are missing or the transfer failed.
     */
    private File download(final String fromUri, String toPath, final String acceptHeader,
                          final Collection<String> unacceptableMimeTypes, final boolean
                                  overwrite, final Intent originalIntent) {

        // onHandleIntent already checks these before calling, so this guards other callers.
        if (fromUri == null || toPath == null) {

            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {

            // For example, a URI ending in /song.mp3 with a directory as toPath gives the file
            // song.mp3 inside that directory.
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {

                toFile = new File(toFile, filename);
            } else {

                // Thrown before the try block, so it is not turned into an error broadcast and
                // leaves onHandleIntent uncaught.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // With overwrite off an existing file counts as done: no transfer and no DOWNLOADING
        // broadcast, yet onHandleIntent still sends DOWNLOADED for it.
        if (!overwrite && toFile.exists()) {

            return toFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {

            // Keeps Wi-Fi awake during the transfer; a lock that cannot be acquired is only logged
            // and the download goes on without it.
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {

                // Not reference counted, so the single release in finally frees it no matter how
                // often acquire ran.
                wifiLock.setReferenceCounted(false);
                try {

                    wifiLock.acquire();
                } catch (final UnsupportedOperationException e) {

                    e.printStackTrace();
                }
            }

            final String toPathAbs = toFile.getAbsolutePath();

            final Intent developerIntent = new Intent();
            developerIntent.setAction(BROADCAST_DOWNLOADING);
            developerIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {

                developerIntent.putExtras(originalIntent.getExtras());
            }
            developerIntent.putExtra(EXTRA_FROM_URI, fromUri);
            developerIntent.putExtra(EXTRA_TO_PATH, toPathAbs);
            broadcastManager.sendBroadcast(developerIntent);

            // Made before the transfer starts so a cancel arriving mid-transfer can reach it; the
            // intent is copied so the listener holds its own instance.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));

            // Blocks this worker thread until the transfer ends; the value returned from the
            // listener's onProgress is how a cancel reaches the transfer.
            FileTransfer.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

            // Returned even when the transfer was cancelled; onHandleIntent checks the cancelled
            // flag before treating the file as downloaded.
            return toFile;
        } catch (final IOException e) {

            e.printStackTrace();
            // A failure ends in BROADCAST_ERROR and a null result, so onHandleIntent sends no
            // DOWNLOADED for it.
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {

            // Runs after success and after an IOException; isHeld covers the case where acquire
            // threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) {

                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Sent both when onStartCommand accepts a cancel and when a download finishes with the flag
     * set.
     */
    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {

        final Intent developerIntent = new Intent();
        developerIntent.setAction(BROADCAST_CANCELLED);
        developerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {

            developerIntent.putExtras(originalIntent);
        }

        developerIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(developerIntent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent
            originalIntent) {

        final Intent developerIntent = new Intent();
        developerIntent.setAction(BROADCAST_ERROR);
        developerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {

            developerIntent.putExtras(originalIntent.getExtras());
        }

        developerIntent.putExtra(EXTRA_FROM_URI, fromUri);
        developerIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(developerIntent);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stopping the service sets both flags, so a transfer still running reports cancelled at
        // its next progress callback.
        this.cancelled = true;
        if (progressListener != null) {

            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Cancel requests took effect in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {

            return;
        }

        // Reset for each request, so a cancel accepted earlier does not carry over to this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means no timestamp and turns off the timestamp check in onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String path = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra
                (EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so an existing file is replaced unless the caller asks otherwise.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || path == null) {

            // Missing parameters are reported as an error broadcast instead of being passed to
            // download.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File toFile = download(fromUri, path, acceptHeader, unacceptableMimeTypes,
                overwrite, intent);

        // Checked before the result, so a cancelled download sends only CANCELLED even though
        // download returned its file.
        if (cancelled) {

            broadcastCancelled(fromUri, intent);
        } else if (toFile != null) {

            String toPath = toFile.getAbsolutePath();

            // let caller know we have downloaded the file.
            final Intent developerIntent = new Intent();
            developerIntent.setAction(BROADCAST_DOWNLOADED);
            developerIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {

                developerIntent.putExtras(intent.getExtras());
            }

            developerIntent.putExtra(EXTRA_FROM_URI, fromUri);
            developerIntent.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(developerIntent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {

            final String action = intent.getAction();
            if (action != null) {

                if (action.equals(ACTION_CANCEL)) {

                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    boolean valid = true;
                    // A timestamp of 0 on either side skips the check; for example a cancel
                    // stamped 100 against a download stamped 200 is stale and ignored, while 200
                    // or 300 is accepted.
                    if (timestamp != 0 && this.timestamp != 0) {

                        // timestamp greater than or equal to this.timestamp
                        valid = timestamp >= this.timestamp;
                    }

                    // if no uri was supplied, or uri is valid and timestamp isn't
                    // out of date, cancel the current file download.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals
                            (this.fromUri) && valid) {

                        // && binds tighter than ||: a cancel without a URI stops whatever is
                        // running, one with an empty URI is ignored, and otherwise the URI must
                        // match and the timestamp be valid.
                        this.cancelled = true;
                        if (progressListener != null) {

                            progressListener.cancelled = true;
                        }

                        // Reports the running download's URI rather than the cancel's own, which
                        // may be null.
                        broadcastCancelled(this.fromUri, intent);
                    }
                }
            }
        }

        // Every intent is passed on, cancel intents included, so the service stops once the
        // downloads queued before them are done; onHandleIntent ignores cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback that FileTransfer drives during a transfer; it sizes the buffer, broadcasts
     * progress and hands back the cancel state.
     */
    final class DownloadProgressListener implements FileTransfer.TransferCallback {

        /**
         * Set from the main thread by onStartCommand and onDestroy, read on the worker thread in
         * onProgress.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called, so getBufferSize and progress broadcasts see 0
         * before then.
         */
        private long totalBytes;

        DownloadProgressListener(final String fromUri, final Intent originalIntent) {

            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {

            // 5% of the total but at least 2097152 bytes: 100,000,000 total bytes gives 5,000,000,
            // while 10,000,000 gives 500,000, so 2097152 is used.
            return Math.max((int) (0.05d * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(final long offset) {

            // A cancel that came before this listener was made still counts.
            cancelled = cancelled || FileDownloader.this.cancelled;
            if (!cancelled) {

                // broadcast progress
                final Intent developerIntent = new Intent();
                developerIntent.setAction(BROADCAST_PROGRESS);
                developerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {

                    developerIntent.putExtras(originalIntent.getExtras());
                }

                developerIntent.putExtra(EXTRA_FROM_URI, fromUri);
                developerIntent.putExtra(EXTRA_PROGRESS_BYTES, offset);
                developerIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(developerIntent);
            }
            // Once true it stays true, and no further progress is broadcast.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {

            this.totalBytes = totalBytes;
        }
    }
}
