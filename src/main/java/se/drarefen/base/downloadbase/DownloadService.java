/*
 * Runs downloads in the background as a started service that does not support binding. Each start
 * intent carries an operation code: 0 queues a resumable download, 1 marks a running job inactive,
 * and 2 queues a request built by the application. Jobs are keyed by id in activeDownloads,
 * guarded by the service lock, and one AuthHttpThread worker runs the queued requests. When a job
 * finishes, its entry is removed and the application is told; once no jobs remain, the worker's
 * queue is stopped and the service stops itself with the latest start id.
 */
package se.drarefen.base.downloadbase;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {

    /**
     * Holds the latest id from onStartCommand; stopSelf(startId) stops the service only if no
     * later start has arrived since.
     */
    protected int startId = 0;
    protected AuthHttpThread worker = null;
    /**
     * Maps id to job. An id present here counts as already running, so a repeated request for it
     * is not queued.
     */
    protected final Map<String, DownloadJob> activeDownloads = new HashMap<String, DownloadJob>();

    /**
     * Example: "game.zip" becomes "game.zip.plr".
     */
    public static String plrFileName(String fileName) {
        return fileName + ".plr";
    }

    public @Override IBinder onBind(Intent intent) {
        return null;
    }

    public @Override void onCreate() {
        super.onCreate();
    }

    public @Override void onDestroy() {
        AuthHttpThread attachedWorker;
        // The worker is detached under the lock, so finishDownload sees null afterwards and does
        // not touch it.
        synchronized (this) {
            attachedWorker = worker;
            worker = null;
        }
        if (attachedWorker != null) {
            if (attachedWorker.isAlive()) {
                attachedWorker.stopQueue();
            }
            // join waits for the thread to exit before teardown; an interrupt just abandons the
            // wait.
            try {
                attachedWorker.join();
            }
            catch (InterruptedException e) {
            }
        }
        super.onDestroy();
    }

    /**
     * Returns true if a job with this id was already active, in which case the new request is
     * dropped.
     */
    private boolean startDownload(String id, Uri uri, String fileName, 
                               String lang, int akke, String pp2) {
        boolean wasActive;
        // Job and request are built outside the lock; only the check and insert are synchronized,
        // so two starts for one id enqueue once.
        DownloadJob activeJob = new DownloadJob(0, id, fileName, uri, lang, pp2);
        ResumableDownloadRequest request =
            new ResumableDownloadRequest(fileName, activeJob, akke);
        synchronized (this) {
            wasActive = activeDownloads.containsKey(id);
            if (!wasActive) {
                activeDownloads.put(id, activeJob);
            }
        }
        if (!wasActive) {
            // worker is non-null here because onStartCommand assigns it before calling this
            // method.
            worker.enqueue(request);
        }
        return wasActive;
    }

    /**
     * Per-download state handed to the request as its listener; the request calls back for the
     * URI, content type, progress and completion.
     */
    public final class DownloadJob implements DownloadTask.TaskListener {
        
        /**
         * progressStep is 1% of the content length, set on the first progress call with a known
         * length; lastProgress is the byte count last reported.
         */
        int progressStep, lastProgress;
        /**
         * Set once by isAborted when extraParam exists; afterwards getUri adds the extra parameter
         * and checkProgress stops reporting.
         */
        boolean extraConsumed;
        /**
         * Volatile because operation 1 clears it in onStartCommand while checkProgress reads it
         * during the download.
         */
        volatile boolean active;
        Uri uri;
        String resultPath;
        final String id;
        final String lang;
        final String fileName;
        final String extraParam;
        final int operation;

        public DownloadJob(int operation, String id, String fileName,
                            Uri uri, String lang, String extraParam) {
            this.operation = operation;
            this.extraParam = extraParam;
            this.id = id;
            this.fileName = fileName;
            this.uri = uri;
            this.lang = lang;
            this.active = true;
            this.resultPath = null;
            this.extraConsumed = false;
            this.lastProgress = 0;
            this.progressStep = 0;
        }

        public final @Override Uri getUri() {
            // Appends "&c=" plus extraParam, so the stored uri is expected to already carry a
            // query string.
            if (extraConsumed)
                return Uri.parse(uri.toString() + "&c=" + extraParam);
            else
                return uri;
        }

        public final @Override void onContentType(String filename) {
            resultPath = filename;
        }

        public final @Override void onFinish(boolean success, int length, IOException exc) {
            finishDownload(this, success, length, exc);
            // Counters are reset after notifying, so a reused job starts progress reporting from
            // zero.
            this.progressStep = 0;
            this.lastProgress = 0;
        }

        public final @Override boolean isAborted() {
            // With extraParam set, returns true exactly once, on the first call, and false
            // afterwards; without it, always false.
            if (extraParam != null && !extraConsumed) {
                extraConsumed = true;
                return true;
            }
            return false;
        }

        public final @Override boolean checkProgress(int read, int contentLength) {
            if (!extraConsumed) {
                // Reports once at least progressStep bytes have arrived since the last report, or
                // at the end; while progressStep is 0, every call reports.
                if ((read >= lastProgress + progressStep) || (read == contentLength)) {
                    DownloadApplication app = (DownloadApplication) getApplication();
                    app.notifyProgress(this, read, contentLength);
                    lastProgress = read;
                }
                // Example: contentLength 250000 gives progressStep 2500, about one report per
                // percent; a length under 100 gives step 0, so every chunk reports.
                if ((progressStep == 0) && (contentLength != 0)) {
                    progressStep = (contentLength / 100);
                    lastProgress = read;
                }
                // Returns false once operation 1 has cleared active.
                return active;
            }
            // After the extra is consumed, progress is neither reported nor checked against
            // active.
            return true;
        }
    }

    public final void finishDownload(DownloadJob job, boolean success, int length, IOException exc) {
        boolean isBusy;
        AuthHttpThread attachedWorker;
        synchronized (this) {
            activeDownloads.remove(job.id);
            isBusy = activeDownloads.size() != 0;
            attachedWorker = worker;
        }
        // Stops the worker queue as soon as the last job ends, so a later start creates a fresh
        // worker.
        if (!isBusy && (attachedWorker != null)) {
            attachedWorker.stopQueue();
        }
        DownloadApplication app = (DownloadApplication) getApplication();
        // If the application returns false, all remaining jobs are dropped and the service stops
        // even though other jobs were busy.
        if (!app.notifyFinished(job, success, length, exc, isBusy)) {
            isBusy = false;
            if (attachedWorker != null)
                attachedWorker.stopQueue();
            synchronized (this) {
                activeDownloads.clear();
            }
        }
        if (!isBusy)
            stopSelf(startId);
    }

    public @Override int onStartCommand(Intent intent, int flags, int startId) {
        Uri uri = intent.getData();
        Bundle extras = intent.getExtras();
        int operation = extras.getInt("se.drarefen.alfagrid.operation");
        String id = extras.getString("se.drarefen.alfagrid.ID");
        boolean startThread;
        synchronized (this) {
            // Remembered for the stopSelf call in finishDownload.
            this.startId = startId;
            // A worker is created when none exists, or when the last one has ended or is ending (its
            // queue was stopped after the last job, so it would not run this request; a thread
            // cannot be started twice). Starting it is deferred until after the request is enqueued.
            if ((worker == null) || !worker.isAlive() || !worker.requestQueue.isRunning()) {
                // Only a worker still in state NEW is reused; any other one is replaced.
                if ((worker == null) || (worker.getState() != Thread.State.NEW))
                    worker = new AuthHttpThread(this);
                startThread = true;
            }
            else
                startThread = false;
        }
        // The wasActive result is ignored, so a duplicate id is skipped without notice.
        if (operation == 0) {
            startDownload(id, uri, extras.getString("se.drarefen.alfagrid.filename"), 
                          extras.getString("se.drarefen.alfagrid.lang"),
                          extras.getInt("se.drarefen.alfagrid.akke"),
                          extras.getString("se.drarefen.alfagrid.pp2"));
        }
        else if (operation == 1) {
            DownloadJob activeJob;
            synchronized (this) {
                activeJob = activeDownloads.get(id);
            }
            // An unknown id is ignored; a known job stops at its next checkProgress call, which
            // then returns false.
            if (activeJob != null)
                activeJob.active = false;
        }
        else if (operation == 2) {
            String fileName = extras.getString("se.drarefen.alfagrid.filename");
            boolean wasActive;
            String lang = extras.getString("se.drarefen.alfagrid.lang");
            int akke = extras.getInt("se.drarefen.alfagrid.akke");
            String postFileName = extras.getString("se.drarefen.alfagrid.postfilename");
            boolean delPost = extras.getBoolean("se.drarefen.alfagrid.delpo");
            // extraParam is null, so isAborted returns false and getUri returns the plain uri for
            // this job.
            DownloadJob activeJob = new DownloadJob(operation, id, fileName, uri, lang, null);
            DownloadTask request;
            DownloadApplication app = (DownloadApplication) getApplication();
            request = app.createRequest(fileName, activeJob, akke, postFileName, delPost);
            synchronized (this) {
                wasActive = activeDownloads.containsKey(id);
                if (!wasActive) {
                    activeDownloads.put(id, activeJob);
                }
            }
            if (!wasActive) {
                worker.enqueue(request);
            }
        }
        if (startThread) {
            worker.start();
        }
        // START_NOT_STICKY: after a kill, the system does not restart the service with a null
        // intent, which this method could not handle.
        return Service.START_NOT_STICKY;
    }
}
