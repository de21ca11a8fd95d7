/*
 * Runs FleetJob the way JobScheduler would, one job id per run, and checks what each run leaves in
 * the fleet preferences and the files directory. Job 12341 is the heartbeat and 12342 the APK
 * prefetch. A boot broadcast must leave exactly three pending jobs, 12341 to 12343.
 */
package br.com.tv123.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;

import java.io.File;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FleetJob's heartbeat and prefetch against the fleet stand-in, and FleetBoot. */
@RunWith(RobolectricTestRunner.class)
public class FleetJobTest {
    private static SharedPreferences fleet() {
        return Device.context().getSharedPreferences("fleet", Context.MODE_PRIVATE);
    }

    /** Runs one job as JobScheduler would and waits for its jobFinished. */
    private static FleetJob run(int id) {
        FleetJob job = Robolectric.setupService(FleetJob.class);
        // onStartJob must return true, meaning the work goes on after it returns; until then idles
        // the looper until jobFinished is reported.
        assertTrue(job.onStartJob(new JobParameters(null, null, id, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null)));
        Device.until(() -> shadowOf(job).getIsJobFinished());
        return job;
    }

    @Test
    public void heartbeatSyncsAndARevokedBoxIsToldSo() {
        FleetJob job = run(12341);
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        // A first heartbeat records a contact time and writes both the managed catalog and the
        // fleet notice.
        assertTrue(fleet().getLong("lastContact", 0) > 0);
        assertTrue(new File(Device.context().getFilesDir(), "managed-catalog.json").isFile());
        assertTrue(new File(Device.context().getFilesDir(), "fleet-notice.json").isFile());

        // After the id changes and lastContact is cleared, the next heartbeat asks to be
        // rescheduled, sets revoked, and keeps the server's message as lastSyncError. prefetch is
        // then refused.
        fleet().edit().putString("id", "0000000000000000000000000000f403").putLong("lastContact", 0).commit();
        job = run(12341);
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(fleet().getBoolean("revoked", false));
        assertEquals("Box desabilitada no gerenciamento Acme.", fleet().getString("lastSyncError", ""));
        assertFalse(FleetManager.prefetch(Device.context()));
    }

    @Test
    public void downloadJobPrefetchesTheNeededApksOnWifi() throws Exception {
        Device.online();
        Device.signed(shadowOf(Device.context().getPackageManager()).getInternalMutablePackageInfo(Device.context().getPackageName()));
        // aura is already installed at version 3 and signed, so its APK is not fetched. Button3
        // and tv123 are, which leaves exactly two files under releases.
        Device.signed(Device.install("com.aurapro.tv", 3));
        run(12342);
        Catalog catalog = FleetManager.cached(Device.context());
        // The default is ? so that a missing key fails the check; the job has to write the key as
        // empty.
        assertEquals("", fleet().getString("downloadError", "?"));
        assertTrue(ApkCache.file(Device.context(), catalog.find("Button3")).isFile());
        assertTrue(ApkCache.file(Device.context(), catalog.find("tv123")).isFile());
        assertFalse(ApkCache.file(Device.context(), catalog.find("aura")).isFile());
        assertEquals(2, new File(Device.context().getFilesDir(), "releases").list().length);
    }

    @Test
    public void bootSchedulesTheJobs() {
        Device.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Device.context().getPackageName()));
        JobScheduler scheduler = Device.context().getSystemService(JobScheduler.class);
        // until idles the looper while the boot receiver schedules the jobs.
        Device.until(() -> scheduler.getAllPendingJobs().size() == 3);
        assertEquals("[12341, 12342, 12343]", scheduler.getAllPendingJobs().stream().map(JobInfo::getId).sorted()
                .map(String::valueOf).collect(Collectors.joining(", ", "[", "]")));
    }
}
