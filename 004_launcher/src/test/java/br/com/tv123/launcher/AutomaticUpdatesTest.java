/*
 * Drives AutomaticUpdates on a box where the launcher is device owner, the network is unmetered
 * Wi-Fi, and the fleet catalog has been synced once. The test plays the system installer itself:
 * it fires the status receiver of each committed session with a chosen status. It then follows
 * each package through automatic-updates.json and AutomaticUpdates.state, from started to done,
 * confirmation or failed. The order of calls matters: tick journals a session before
 * installerAnswers can look it up.
 */
package br.com.tv123.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.SystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** AutomaticUpdates.tick, the installer's result, recoverSelf and the self-update feed, on a managed box. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticUpdatesTest {
    private final Context context = Device.context();
    private PackageInfo self;

    @Before
    public void managedBox() throws Exception {
        Device.online();
        // Device ownership has to be in place before authorize, which must then report managed;
        // every test here relies on that mode.
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(context, AutomaticUpdateAdmin.class));
        assertEquals("managed", AutomaticUpdates.authorize(context));
        AutomaticUpdates.enable(context, true);
        FleetManager.foreground = true;
        // The launcher and the other catalog app are both re-registered with a signing certificate
        // before the sync, so tick finds them installed and signed.
        self = Device.signed(shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()));
        Device.signed(Device.install("com.aurapro.tv", 2));
        FleetManager.sync(context, true);
    }

    private JSONObject journal(String packageName) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(context.getFilesDir(), "automatic-updates.json").toPath()),
                StandardCharsets.UTF_8)).getJSONObject(packageName);
    }

    /** The system installer's part: it answers the committed session's status receiver. */
    private void installerAnswers(String packageName, int status) throws Exception {
        // The session id is the one tick journaled for this package. Opening it gives
        // Robolectric's shadow session, whose private statusReceiver field holds the IntentSender
        // registered at commit.
        int session = journal(packageName).getInt("session");
        Object shadow = Shadow.extract(context.getPackageManager().getPackageInstaller().openSession(session));
        IntentSender receiver = ReflectionHelpers.getField(shadow, "statusReceiver");
        receiver.sendIntent(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
    }

    private void tick() throws Exception {
        // The deadline passed to tick is 180,000 ms past the current elapsed-realtime clock, that
        // is, three minutes ahead.
        AutomaticUpdates.tick(context, FleetManager.cached(context), new AtomicBoolean(), SystemClock.elapsedRealtime() + 180_000);
    }

    @Test
    public void theFeedsSelfUpdateIsCommittedConfirmedAndRecovered() throws Exception {
        tick();
        JSONObject started = journal(context.getPackageName());
        assertEquals("started", started.getString("phase"));
        // The synced feed offers version 3 of the launcher itself, so the first tick starts a
        // self-update flagged self. Its cached release is named release-<sha256>.apk after the
        // journaled hash.
        assertEquals(3, started.getLong("version"));
        assertTrue(started.getBoolean("self"));
        assertEquals("started", AutomaticUpdates.state(context, context.getPackageName()));
        File release = new File(new File(context.getFilesDir(), "releases"), "release-" + started.getString("sha256") + ".apk");
        assertTrue(release.isFile());

        // The box installed the committed APK in place.
        self.setLongVersionCode(3);
        // Re-registering the package at version 3, with sourceDir pointing at the cached release,
        // lets recoverSelf check the installed file against the journaled hash.
        self.applicationInfo.sourceDir = release.getPath();
        shadowOf(context.getPackageManager()).installPackage(self);
        installerAnswers(context.getPackageName(), PackageInstaller.STATUS_SUCCESS);
        // The installer's broadcast is handled on the main looper, so until keeps idling it until
        // the journal reads done.
        Device.until(() -> "done".equals(AutomaticUpdates.state(context, context.getPackageName())));
        AutomaticUpdates.recoverSelf(context, false);
        assertTrue(journal(context.getPackageName()).getBoolean("installedHashVerified"));
        assertEquals("Aurora: autoatualização confirmada; dados mantidos.", AutomaticUpdates.summary(context));

        // The next pass goes on to the catalog's other app; this one needs the user's confirmation.
        tick();
        // With the self-update done, the next tick moves on to the other app, which is installed
        // at version 2.
        assertEquals("started", AutomaticUpdates.state(context, "com.aurapro.tv"));
        installerAnswers("com.aurapro.tv", PackageInstaller.STATUS_PENDING_USER_ACTION);
        Device.until(() -> "confirmation".equals(AutomaticUpdates.state(context, "com.aurapro.tv")));
        // After STATUS_PENDING_USER_ACTION the app stays in confirmation; a further tick leaves it
        // there instead of starting it again.
        tick();
        assertEquals("confirmation", AutomaticUpdates.state(context, "com.aurapro.tv"));
    }

    @Test
    public void aFailedInstallIsMarkedAndNotRetried() throws Exception {
        // While updates are disabled, tick journals nothing for the launcher.
        AutomaticUpdates.enable(context, false);
        tick();
        assertEquals("", AutomaticUpdates.state(context, context.getPackageName()));
        AutomaticUpdates.enable(context, true);
        // With prefetch switched off in the fleet preferences, tick starts nothing for the other
        // app either; turning it back on lets the next tick commit.
        context.getSharedPreferences("fleet", Context.MODE_PRIVATE).edit().putBoolean("prefetch", false).commit();
        tick();
        assertEquals("", AutomaticUpdates.state(context, "com.aurapro.tv"));
        context.getSharedPreferences("fleet", Context.MODE_PRIVATE).edit().putBoolean("prefetch", true).commit();
        tick();
        // A failure status marks the launcher's entry failed, and selfAutomatic then turns false.
        installerAnswers(context.getPackageName(), PackageInstaller.STATUS_FAILURE);
        Device.until(() -> "failed".equals(AutomaticUpdates.state(context, context.getPackageName())));
        assertFalse(AutomaticUpdates.selfAutomatic(context));
    }
}
