/*
 * Downloads one URI per queued intent on the IntentService worker thread and reports progress as
 * in-app local broadcasts: DOWNLOADING, then PROGRESS from ProgressListener, then DOWNLOADED,
 * ERROR or CANCELLED. onHandleIntent reads the extras and calls downloadFile, which resolves the
 * target file, holds a Wi-Fi lock and hands the transfer to FileDownloadHelper. Cancellation
 * arrives on the main thread through onStartCommand or onDestroy. These set the volatile cancelled
 * flags on the service and on the current listener, and the worker thread reads those flags during
 * and after the transfer. Each broadcast copies the request intent's extras, so receivers can
 * match it to their request.
 */
package com.mivorio.dev442089.app499692;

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
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader () {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null if either path argument is null or an IOException occurred;
     * an IOException also sends ERROR. An IllegalArgumentException or an unchecked error from the
     * helper propagates to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) return null;

        File toPathFile = new File(toPath);
        if (toPathFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toPathFile = new File(toPathFile, fileName);
        }

        // check to see if this file already exists and can be used
        if (!overwrite && toPathFile.exists()) {
            // This early return sends no DOWNLOADING broadcast, but onHandleIntent still reports
            // the existing file as DOWNLOADED.
            return toPathFile;
        }

        File rtn = toPathFile;

        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            // keep the wifi connection awake while the download runs
            if (wifiLock != null) {
                // With reference counting off, the single release in finally frees the lock
                // however it was acquired.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            String canonicalToPath = toPathFile.getAbsolutePath();

            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev442089.app499692.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());
            broadcast.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev442089.app499692.extra.TO_PATH", canonicalToPath);

            broadcastManager.sendBroadcast(broadcast);

            // A new listener is made for each download and kept in the field, so onStartCommand
            // and onDestroy can flag the transfer that is running now.
            listener = new ProgressListener(fromUri, new Intent(originalIntent));

            // Blocks the worker thread until the transfer ends or fails.
            FileDownloadHelper.download(fromUri, toPathFile, acceptHeader, unacceptableMimeTypes, listener);
        } catch (IOException ioe) {
            ioe.printStackTrace();

            rtn = null;
            broadcastError(fromUri, ioe.getMessage(), originalIntent);
        } finally {
            // Releasing in finally frees the lock even when an unchecked exception escapes the
            // download.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }

        return rtn;
    }

    /**
     * fromUri may be null here when a cancel request named no URI.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev442089.app499692.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev442089.app499692.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev442089.app499692.extra.ERROR_MESSAGE", message);

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * These fields are written by the worker thread and read from the main thread (and the reverse
     * for cancelled), so they are volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    ProgressListener listener;

    @Override
    public void onDestroy() {
        // An in-flight download sees this on its next onProgress call and when onHandleIntent
        // checks the flag.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents were already acted on in onStartCommand, so the copies that reach the
        // queue are dropped.
        if ("com.mivorio.dev442089.app499692.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        fromUri = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.mivorio.dev442089.app499692.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev442089.app499692.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev442089.app499692.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation wins over a result: even if a file was returned, only CANCELLED is
            // sent.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }

            if (downloaded != null) {
                String canonicalPath = downloaded.getAbsolutePath();

                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev442089.app499692.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcast.putExtras(intent.getExtras());
                broadcast.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev442089.app499692.extra.TO_PATH", canonicalPath);

                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            // Both FROM_URI and TO_PATH are required; fromUri may be null in this ERROR broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev442089.app499692.FileDownloader.action.CANCEL")) {
                String cancel = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev442089.app499692.extra.TIMESTAMP", 0L);

                // a cancel request older than the running download is ignored
                boolean isTimelyCancel = cancelTimestamp == 0L || this.timestamp == 0L || cancelTimestamp >= this.timestamp;
                // A null FROM_URI cancels whatever is running. An empty string never cancels. Any
                // other value must equal the current URI and be timely.
                if (cancel == null || (cancel.length() > 0 && cancel.equals(this.fromUri) && isTimelyCancel)) {
                    this.cancelled = true;
                    if (this.listener != null) this.listener.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Cancel intents still reach the queue here; once queued, onHandleIntent drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A per-download callback that sizes the read buffer, broadcasts PROGRESS, and reports
     * cancellation back to FileDownloadHelper.
     */
    final class ProgressListener implements FileDownloadHelper.DownloadListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // Example: a 100 MB total gives a 5 MB buffer, while a 10 MB total (0.5 MB) or an
            // unset total of 0 gives 2 MB.
            return Math.max((int)(this.totalBytes * 0.05d), 2 * 1024 * 1024); // 2mb or 1/20th the size of the total download, whichever is larger
        }

        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!this.cancelled) {
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;

                Intent orig = this.originalIntent;
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev442089.app499692.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (orig != null) broadcast.putExtras(orig.getExtras());
                broadcast.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev442089.app499692.extra.PROGRESS_BYTES", progress);
                broadcast.putExtra("com.mivorio.dev442089.app499692.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(broadcast);
            }

            // FileDownloadHelper receives true once a cancel has been flagged by the service.
            return this.cancelled;
        }
    }
}
