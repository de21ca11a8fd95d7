/*
 * Drives each root helper (ScopedDolphin, ScopedRockchip, ScopedAdbRepair) through Box.run after
 * Box.identity has set the board, device, SDK level, fingerprint and UID it sees. Every run is
 * checked by its exit status, captured output or thrown error. The helpers' system Context is the
 * Robolectric application's, through DeviceShadow, so packages installed here are the ones they
 * inspect. The time zone set through DeviceShadow.Alarm becomes the property that zone() reads
 * back.
 */
package br.com.tv123.prephelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import br.com.tv123.device.DeviceShadow;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

/** The three root helpers run through their own run or main path on the box stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceShadow.class, DeviceShadow.Alarm.class})
public class HelpersTest {
    // DOLPHIN_FP is the fingerprint DolphinRules accepts. REPAIR_FP is the one on which
    // ScopedAdbRepair gets past its firmware check, while DOLPHIN_FP gives "Unsupported
    // firmware/UID" there.
    private static final String DOLPHIN_FP = DolphinRules.FP;
    private static final String REPAIR_FP = "Allwinner/dolphin_fvd_p1/dolphin-fvd-p1:7.0/NRD91N/20250919103750:eng/test-keys";

    // SDK 24 is the level DolphinRules requires. UID 0 passes the root check and 1000 fails it.
    private static void dolphin(int uid) { Box.identity("sun8iw7p1", "dolphin-fvd-p1", 24, DOLPHIN_FP, uid); }

    // Rockchip identities always run as UID 0, so only the fingerprint decides whether the
    // firmware check passes.
    private static void rockchip(String fingerprint) { Box.identity("rk30board", "rk322x_box", 25, fingerprint, 0); }

    private static String zone() {
        // Wraps the checked exception in an AssertionError so tests can call this inside asserts;
        // "" is what the tests expect when no zone was ever set.
        try { return ScopedDolphin.prop("persist.sys.timezone"); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** A system package with one service, its APK a small file whose digest matches no table. */
    private static void system(String packageName, String service, boolean enabled) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // UID 1000 and the enabled flag are two of the inputs DolphinRules.oemAllowed checks, so
        // these packages fail only on their digest.
        info.applicationInfo.uid = 1000;
        info.applicationInfo.enabled = enabled;
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), packageName + ".apk");
        // The APK's bytes are the package name, so each package gets a distinct file whose digest
        // the helper computes from sourceDir.
        Files.write(apk.toPath(), packageName.getBytes());
        info.applicationInfo.sourceDir = apk.getPath();
        ServiceInfo component = new ServiceInfo();
        component.packageName = packageName;
        component.name = service;
        component.applicationInfo = info.applicationInfo;
        info.services = new ServiceInfo[] {component};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static int state(String flat) {
        // A flat name such as "pkg/.Service" expands the leading dot against the package. DEFAULT
        // means no enabled setting was ever written for the component.
        return RuntimeEnvironment.getApplication().getPackageManager().getComponentEnabledSetting(ComponentName.unflattenFromString(flat));
    }

    @Test
    public void unknownActionsExitWithOne() {
        dolphin(0);
        Box.Run run = Box.run("ScopedDolphin", "reboot");
        assertEquals(1, run.status());
        assertTrue(run.error() instanceof IllegalArgumentException);
        rockchip(RockchipRules.MXQ_FP);
        // With no action at all, ScopedRockchip also ends in IllegalArgumentException.
        assertTrue(Box.run("ScopedRockchip").error() instanceof IllegalArgumentException);
        Box.identity("sun8iw7p1", "dolphin-fvd-p1", 24, REPAIR_FP, 0);
        assertEquals("Invalid mode", Box.run("ScopedAdbRepair", "wipe").error().getMessage());
    }

    @Test
    public void wrongFirmwareOrNoRootChangesNothing() {
        dolphin(1000);
        assertEquals("Exact firmware and root required", Box.run("ScopedDolphin", "timezone").error().getMessage());
        rockchip("Android/rk322x_box/rk322x_box:7.1.2/NHG47K/outro:userdebug/test-keys");
        assertEquals("Exact firmware and root required", Box.run("ScopedRockchip", "timezone").error().getMessage());
        dolphin(0);
        assertEquals("Unsupported firmware/UID", Box.run("ScopedAdbRepair", "apply").error().getMessage());
        // The zone stays "" after all three refusals, so none of them got as far as setting the
        // time zone.
        assertEquals("", zone());
    }

    @Test
    public void timezoneWithAndWithoutThePcClock() {
        dolphin(0);
        Box.Run refused = Box.run("ScopedDolphin", "timezone", "1000");
        assertEquals("Invalid PC clock", refused.error().getMessage());
        // The bad clock is rejected before the zone is set, so the zone is still "".
        assertEquals("", zone());
        assertEquals("DOLPHIN_TIMEZONE_OK\n", Box.run("ScopedDolphin", "timezone").output());
        assertEquals("Etc/GMT+3", zone());
        // Setting the zone reaches both the persisted property and the JVM default zone.
        assertEquals("Etc/GMT+3", TimeZone.getDefault().getID());
        // A PC time an hour off this machine's; the box clock is what the helpers' clock reads give.
        long pc = Instant.now().toEpochMilli() + 3_600_000L;
        assertEquals(0, Box.run("ScopedDolphin", "timezone", String.valueOf(pc)).status());
        // The 15-second tolerance covers the time that passes between computing pc and reading the
        // clock.
        assertEquals(pc, ShadowSystem.currentTimeMillis(), 15_000L);

        rockchip(RockchipRules.MRQ_FP);
        // Rockchip applies its own PC clock check; this value is refused, while pc plus two hours
        // below is accepted and the clock follows it.
        assertEquals("Invalid PC clock", Box.run("ScopedRockchip", "timezone", "4102444800001").error().getMessage());
        assertEquals("RK_TIMEZONE_OK\n", Box.run("ScopedRockchip", "timezone", String.valueOf(pc + 7_200_000L)).output());
        assertEquals(pc + 7_200_000L, ShadowSystem.currentTimeMillis(), 15_000L);
    }

    @Test
    public void storeActionsSkipAMissingOrDifferentStore() throws Exception {
        dolphin(0);
        assertEquals("DOLPHIN_STORE_SKIPPED: package missing\n", Box.run("ScopedDolphin", "store").output());
        system("com.android.vending", "com.android.vending.Service", true);
        Box.Run run = Box.run("ScopedDolphin", "store-verify");
        assertEquals(0, run.status());
        // An installed Store whose APK digest matches no table exits 0 and reports that it left
        // the package alone.
        assertEquals("DOLPHIN_STORE_SKIPPED: different Store build preserved\n", run.output());
    }

    @Test
    public void oemPackagesMustBeTheExactBuildsBeforeAnythingIsTouched() throws Exception {
        dolphin(0);
        // With neither OEM package installed, the lookup fails before any check.
        assertTrue(Box.run("ScopedDolphin", "check").error() instanceof PackageManager.NameNotFoundException);
        system("com.android.netservice", "com.android.netservice.SystemService", true);
        system("com.droidlogic.mboxlauncher", "com.ik.mboxlauncher.Launcher", true);
        // Both packages have wrong digests, and the error names netservice.
        assertEquals("OEM APK/UID/state changed: com.android.netservice", Box.run("ScopedDolphin", "apply").error().getMessage());
        // The component keeps its DEFAULT state, so apply verifies the packages before it changes
        // anything.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("com.android.netservice/.SystemService"));

        rockchip(RockchipRules.MXQ_FP);
        system("android.rockchip.update.service", "android.rockchip.update.service.RKUpdateService", true);
        assertEquals("APK/UID/state changed: android.rockchip.update.service", Box.run("ScopedRockchip", "apply").error().getMessage());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("android.rockchip.update.service/.RKUpdateService"));
        // A mismatch also makes check exit with status 1.
        assertEquals(1, Box.run("ScopedRockchip", "check").status());
    }

    @Test
    public void adbRepairRunsUntilThePackageManagerCallOfItsAndroidVersion() {
        Box.identity("sun8iw7p1", "dolphin-fvd-p1", 24, REPAIR_FP, 0);
        Box.Run run = Box.run("ScopedAdbRepair", "check");
        assertEquals(1, run.status());
        // No "Unsupported firmware/UID" error appears here, so the firmware and UID checks passed,
        // and the run ended in NoSuchMethodException.
        assertTrue(run.error() instanceof NoSuchMethodException);
    }
}
