/*
 * Keeps the device in contact with the management service and pre-downloads catalog APKs in the
 * background through JobScheduler. `schedule` registers up to three persisted jobs, or cancels
 * them, according to the `FleetManager` flags. `onStartJob` runs each job's work on its own
 * thread. That thread runs a forced sync and, for download jobs only, automatic updates and an APK
 * prefetch loop. `onStopJob` cooperates with that loop through a per-job stop flag and a thread
 * interrupt held in two maps keyed by job ID.
 */
package br.com.tv123.launcher;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.StatFs;
import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FleetJob extends JobService {
    /**
     * `HEARTBEAT` only syncs. `DOWNLOADS` is a one-shot job and `PERIODIC_DOWNLOADS` a periodic
     * one, and both of them also update and prefetch.
     */
    private static final int HEARTBEAT = 12341;
    private static final int DOWNLOADS = 12342;
    private static final int PERIODIC_DOWNLOADS = 12343;
    /**
     * Holds one stop flag per running job. `onStartJob` creates it, `onStopJob` sets it and the
     * worker's `finally` removes it, so the map only holds jobs still running.
     */
    private final ConcurrentHashMap<Integer, AtomicBoolean> stops = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Thread> tasks = new ConcurrentHashMap<>();
    /**
     * `JobScheduler.schedule` replaces a job with the same ID. Checking for a pending job first
     * keeps repeated calls from resetting a periodic job's timing.
     */
    private static boolean pending(JobScheduler scheduler, int id) { for (JobInfo job : scheduler.getAllPendingJobs()) if (job.getId() == id) return true; return false; }
    /**
     * Safe to call repeatedly. When management is off, all three jobs are cancelled. When only
     * prefetch is off, the download jobs are cancelled and the heartbeat stays.
     */
    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        if (!FleetManager.enabled(context)) { scheduler.cancel(HEARTBEAT); scheduler.cancel(DOWNLOADS); scheduler.cancel(PERIODIC_DOWNLOADS); return; }
        ComponentName component = new ComponentName(context, FleetJob.class);
        // Runs every 15 minutes on any network and survives reboots. Failed runs retry after 60 s
        // with exponential backoff.
        if (!pending(scheduler, HEARTBEAT)) scheduler.schedule(new JobInfo.Builder(HEARTBEAT, component).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000L).setPersisted(true).setBackoffCriteria(60 * 1000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
        if (FleetManager.prefetch(context)) {
            // Runs once, as soon as an unmetered network is available. The periodic job below
            // keeps retrying prefetch every 15 minutes after that.
            if (!pending(scheduler, DOWNLOADS)) scheduler.schedule(new JobInfo.Builder(DOWNLOADS, component).setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED).setPersisted(true).setBackoffCriteria(60 * 1000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
            if (!pending(scheduler, PERIODIC_DOWNLOADS)) scheduler.schedule(new JobInfo.Builder(PERIODIC_DOWNLOADS, component).setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED).setPeriodic(15 * 60 * 1000L).setPersisted(true).build());
        } else { scheduler.cancel(DOWNLOADS); scheduler.cancel(PERIODIC_DOWNLOADS); }
    }
    /**
     * Returning true tells the scheduler the work goes on after this method returns. The worker
     * thread must therefore call `jobFinished` on every path, which its `finally` does.
     */
    @Override public boolean onStartJob(JobParameters parameters) {
        AtomicBoolean stop = new AtomicBoolean(); stops.put(parameters.getJobId(), stop);
        Thread thread = new Thread(() -> { boolean reschedule = false; try {
            // A failed sync is recorded. For the heartbeat it is rethrown so the outer catch asks
            // for a reschedule. Download jobs go on with whatever catalog is cached.
            try { FleetManager.sync(this, true); }
            catch (Exception error) { getSharedPreferences("fleet", MODE_PRIVATE).edit().putString("lastSyncError", error.getMessage()).apply(); if (parameters.getJobId() == HEARTBEAT) throw error; }
            // Automatic updates get 180000 ms, that is 3 minutes, and share the job's stop flag.
            // Their failures never stop the prefetch below.
            if (parameters.getJobId() != HEARTBEAT && AutomaticUpdates.enabled(this)) try { AutomaticUpdates.tick(this, FleetManager.cached(this), stop, SystemClock.elapsedRealtime() + 180000); } catch (Exception ignored) { }
            if (parameters.getJobId() != HEARTBEAT && FleetManager.prefetch(this) && FleetManager.wifi(this)) {
                // If the cached managed catalog cannot be parsed, `catalog(this, false)` supplies
                // a catalog through its own fallbacks. The cache is cleaned up against that
                // catalog before any download.
                Catalog catalog; try { catalog = FleetManager.cached(this); } catch (Exception ignored) { catalog = Catalog.parse(FleetManager.catalog(this, false)); } ApkCache.cleanup(this, catalog);
                // The prefetch gets a 6-minute budget (360000 ms). Stopping, running past the
                // deadline, losing Wi-Fi or turning prefetch off all end the loop and ask for a
                // reschedule.
                long deadline = SystemClock.elapsedRealtime() + 360000; int failures = 0; for (Catalog.Entry entry : catalog.apps) { if (stop.get() || SystemClock.elapsedRealtime() > deadline || !FleetManager.prefetch(this) || !FleetManager.wifi(this)) { reschedule = true; break; }
                    // Skips apps whose APK is not needed or is already cached, so a rescheduled
                    // run resumes where the last one stopped.
                    if (!ApkCache.needed(this, entry) || ApkCache.file(this, entry).isFile()) continue;
                    // Interrompe o download fora do Wi-Fi, após o prazo, com pouco espaço livre ou com o cache cheio.
                    try { ApkCache.obtain(this, entry, (done, total) -> { if (!FleetManager.wifi(this) || SystemClock.elapsedRealtime() > deadline || new StatFs(getFilesDir().getPath()).getAvailableBytes() < 256L * 1024 * 1024 || ApkCache.bytes(this) > 768L * 1024 * 1024) stop.set(true); }, stop); getSharedPreferences("fleet", MODE_PRIVATE).edit().putString("downloadError", "").apply(); }
                    catch (Exception error) { getSharedPreferences("fleet", MODE_PRIVATE).edit().putString("downloadError", entry.label + ": " + error.getMessage()).apply(); reschedule = true; if (++failures >= 3) break; }
                } FleetManager.sync(this, true); } } catch (Exception error) { getSharedPreferences("fleet", MODE_PRIVATE).edit().putString("lastSyncError", error.getMessage()).apply(); reschedule = true; } finally { stops.remove(parameters.getJobId()); tasks.remove(parameters.getJobId()); jobFinished(parameters, reschedule); } }, "acme-fleet-job");
        // The thread is stored before `start()`. Otherwise a very fast thread could run its
        // `finally` removal first and leave a stale entry behind.
        tasks.put(parameters.getJobId(), thread); thread.start(); return true;
    }
    /**
     * Returning true asks the scheduler to run the job again. The worker still reaches
     * `jobFinished` in its `finally`.
     */
    @Override public boolean onStopJob(JobParameters parameters) { AtomicBoolean stop = stops.get(parameters.getJobId()); if (stop != null) stop.set(true); Thread thread = tasks.get(parameters.getJobId()); if (thread != null) thread.interrupt(); return true; }
}
