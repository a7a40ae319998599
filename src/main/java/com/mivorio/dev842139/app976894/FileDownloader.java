package com.mivorio.dev842139.app976894;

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
import java.util.HashMap;
import java.util.Map;

/**
 * An {@link IntentService} subclass that downloads a file in the background and reports its
 * status through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Indicates that the download completed without error. Note: if the cancel flag is set, this
     * broadcast will not be sent.
     */
    private static final String ACTION_DOWNLOADED =
            "com.mivorio.dev842139.app976894.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Indicates that the download has started.
     */
    private static final String ACTION_DOWNLOADING =
            "com.mivorio.dev842139.app976894.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Reports the current download progress.
     */
    private static final String ACTION_PROGRESS =
            "com.mivorio.dev842139.app976894.FileDownloader.broadcast.PROGRESS";
    /**
     * Indicates that the download was cancelled.
     */
    private static final String ACTION_CANCELLED =
            "com.mivorio.dev842139.app976894.FileDownloader.broadcast.CANCELLED";
    /**
     * Indicates that an error occurred while processing the operation. To determine which operation
     * failed, check the matching extra for From: EXTRA_FROM_URI
     */
    private static final String ACTION_ERROR =
            "com.mivorio.dev842139.app976894.FileDownloader.broadcast.ERROR";

    /**
     * Cancels the download for the given EXTRA_FROM_URI, running or queued, unless its
     * EXTRA_TIMESTAMP is older than the one of that download. A CANCELLED broadcast is sent.
     */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev842139.app976894.FileDownloader.action.CANCEL";
    /**
     * The URI of the file to download.
     */
    private static final String EXTRA_FROM_URI =
            "com.mivorio.dev842139.app976894.extra.FROM_URI";
    /**
     * Timestamp of the request, used to ignore cancel requests that are older than the running
     * download.
     */
    private static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev842139.app976894.extra.TIMESTAMP";
    /**
     * File path to download to. This may be either a directory or a file with previously determined
     * filename. If the file already exists and EXTRA_OVERWRITE is false, it is not downloaded again.
     */
    private static final String EXTRA_TO_PATH =
            "com.mivorio.dev842139.app976894.extra.TO_PATH";
    /**
     * This is sent in as the value of the accept header for requests for files.
     */
    private static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev842139.app976894.extra.ACCEPT_HEADER";
    /**
     * Mime types that the download should not accept.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev842139.app976894.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Whether an existing file at EXTRA_TO_PATH is downloaded again. Defaults to true.
     */
    private static final String EXTRA_OVERWRITE =
            "com.mivorio.dev842139.app976894.extra.OVERWRITE";
    /**
     * The error message sent with the ERROR broadcast.
     */
    private static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev842139.app976894.extra.ERROR_MESSAGE";
    /**
     * For the progress broadcast, the progress in bytes.
     */
    private static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev842139.app976894.extra.PROGRESS_BYTES";
    /**
     * For the progress broadcast, the total number of bytes that will be downloaded (if known).
     */
    private static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev842139.app976894.extra.TOTAL_BYTES";
    /**
     * Written on the main thread and read on the worker thread, so the shared fields are volatile.
     */
    LocalBroadcastManager localBroadcastManager;
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    ProgressReporter progressListener;
    /**
     * Cancels that arrived for downloads still queued, by URI, with their timestamps. Also the
     * lock that keeps a cancel from falling between the start of a download and its check here.
     */
    private final Map<String, Long> queuedCancels = new HashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The running download sees this through the reporter, whose onProgress returns the flag.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy has nothing left to do.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        Long cancelTimestamp;
        synchronized (queuedCancels) {
            // The cancel of an earlier download does not stop this one
            cancelled = false;
            fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // A missing timestamp reads as 0, and 0 accepts cancel requests from any time.
            timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            cancelTimestamp = queuedCancels.remove(fromUri);
        }
        // Cancelled while it was queued: skipped without a fetch
        if (cancelTimestamp != null && isCancelAcceptable(cancelTimestamp)) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                intent);
        // Cancellation wins over success, so a download that completed after a cancel still
        // reports CANCELLED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                // Check cancellation target matches and that the timestamp is later or equal
                // to the timestamp this instance was started with.
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel with no FROM_URI stops whatever is running. An empty FROM_URI never
                // matches.
                synchronized (queuedCancels) {
                    if (cancelFromUri == null
                            || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri)
                                && isCancelAcceptable(cancelTimestamp))) {
                        // Set the cancellation flag so the running download stops; it reports
                        // CANCELLED when it ends, and the downloads queued behind it still run.
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                    } else if (cancelFromUri.length() > 0) {
                        // Not running yet: skipped when its turn comes
                        queuedCancels.put(cancelFromUri, cancelTimestamp);
                    }
                }
            }
        }

        // Every intent, cancel included, still goes to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * For a download started at 1000, a cancel stamped 900 is ignored, while 1000, 1500 or 0 is
     * accepted.
     */
    private boolean isCancelAcceptable(final long cancelTimestamp) {
        return cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
    }

    /**
     * @return The file downloaded. Returns null if there was an error.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
            final Collection<String> unacceptableMimeTypes, final boolean overwrite,
            final Intent originalIntent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            file = new File(toPath);
            if (file.isDirectory()) {
                // Try to get the file name from the URI
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }
            // With overwrite false and an existing file, nothing is fetched and the existing file
            // is returned as downloaded.
            if (overwrite || !file.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager
                        .createWifiLock(WifiManager.WIFI_MODE_FULL,
                                "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    broadcastDownloading(fromUri, file.getAbsolutePath(), originalIntent);
                    // The reporter gets its own copy of the intent to take extras from.
                    progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
                    DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes,
                            progressListener);
                } catch (final IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                    file = null;
                } finally {
                    // Released on every path, including failure.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        // Set after copying the caller's extras, so this URI overrides any FROM_URI the caller
        // sent.
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(final String fromUri, final String toPath,
            final Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(final String fromUri, final String toPath,
            final Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String fromUri,
            final String errorMessage, final Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Relays download progress as PROGRESS broadcasts and tells the download whether to stop.
     */
    final class ProgressReporter implements DownloadHelper.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressReporter(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressInterval() {
            // The interval is 5% of the total with a 2 MiB floor. For 100 MiB that is 5 MiB. For
            // 10 MiB, or an unknown total of 0, it is 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(ACTION_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            // Returns true once cancelled, and from then on no more progress is broadcast.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
