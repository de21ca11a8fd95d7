/*
 * Runs as a root command-line tool that checks the device firmware and the hashes of its system
 * APKs, then reports, disables or re-verifies a fixed list of firmware components, or sets the
 * clock and time zone. run picks its path from the mode argument, and RockchipRules supplies the
 * firmware identity, the APK hash list and the target list. A system Context is obtained through
 * ActivityThread so that PackageManager and AlarmManager calls work outside an app process.
 * Results go to stdout as BEFORE, AFTER and RK_ lines, and main maps success to exit code 0 and
 * any throwable to 1. In apply mode, a failure while disabling or stopping components restores
 * every target to its recorded prior state before rethrowing.
 */
package br.com.tv123.prephelper;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class ScopedRockchip {
    /**
     * Package whose activity must already resolve as the default HOME, and be enabled, before
     * apply disables anything.
     */
    static final String OWN = "br.com.tv123.launcher";

    /**
     * Reads a system property by reflection on the hidden SystemProperties.get, so any reflection
     * failure surfaces as an exception.
     */
    static String prop(String key) throws Exception {
        return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
    }

    /**
     * Streams the file in 64 KiB chunks and returns the SHA-256 as lowercase hex, two digits per
     * byte, so it can be compared with a plain string equals.
     */
    static String sha(String path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[65536]; int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder();
        // Masking with 255 stops negative bytes from sign-extending; for example byte -1 becomes
        // ff rather than ffffffff.
        for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    /**
     * A null array, which PackageInfo leaves for component kinds it did not return, counts as no
     * match.
     */
    static boolean has(ComponentInfo[] list, String name) {
        if (list != null) for (ComponentInfo item : list) if (item.name.equals(name)) return true;
        return false;
    }

    /**
     * Stops the service through the am shell command as user 0, polling for exit every 100 ms for
     * up to 30 seconds and destroying the process on timeout.
     */
    static void stopService(final ComponentName service) throws Exception {
        Process process = new ProcessBuilder("/system/bin/am", "stopservice", "--user", "0",
            "-n", service.flattenToString()).redirectErrorStream(true).start();
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        Thread drain = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] buffer = new byte[1024];
                    int count;
                    // Captured output is capped at 65536 bytes.
                    while ((count = process.getInputStream().read(buffer)) != -1)
                        if (captured.size() + count <= 65536) captured.write(buffer, 0, count);
                } catch (Exception ignored) {}
            }
        });
        drain.start();
        long deadline = SystemClock.elapsedRealtime() + 30000;
        while (true) {
            try {
                process.exitValue();
                break;
            } catch (IllegalThreadStateException pending) {
                if (SystemClock.elapsedRealtime() > deadline) {
                    process.destroy();
                    throw new IllegalStateException("Service stop timed out: " + service);
                }
                Thread.sleep(100);
            }
        }
        // Waits at most 2 seconds for the drain thread, so a blocked read cannot hang the caller.
        drain.join(2000);
        String output = captured.toString("UTF-8");
        // am can exit with 0 while printing an error, so the captured text is also checked for
        // Error: and Exception.
        if (process.exitValue() != 0 || output.contains("Error:") || output.contains("Exception")) {
            throw new IllegalStateException("Service stop refused: " + output);
        }
        System.out.println("RK_SERVICE_STOP " + service.flattenToString() + " " + output.trim());
    }

    public static void main(String[] args) {
        // Exit code 0 only when run returns normally; any Throwable, Errors included, prints its
        // trace and exits with 1.
        try { run(args); System.exit(0); } catch (Throwable error) {
            error.printStackTrace(); System.exit(1);
        }
    }

    static void run(String[] args) throws Exception {
        List<String> modes = Arrays.asList("check", "apply", "verify", "timezone");
        if (args.length < 1 || !modes.contains(args[0]))
            throw new IllegalArgumentException("check/apply/verify/timezone [epoch-ms]");
        String firmware = RockchipRules.identify(prop("ro.hardware"), prop("ro.product.device"),
            Build.VERSION.SDK_INT, prop("ro.build.fingerprint"));
        // The firmware match and the root check both happen before a system context is created,
        // whatever the mode.
        if (firmware.isEmpty() || android.os.Process.myUid() != 0) throw new SecurityException("Exact firmware and root required");
        // A main Looper is prepared only when none exists, since preparing it a second time
        // throws.
        if (Looper.myLooper() == null) Looper.prepareMainLooper();
        Class<?> threadClass = Class.forName("android.app.ActivityThread");
        Object system = threadClass.getMethod("systemMain").invoke(null);
        Context context = (Context) threadClass.getMethod("getSystemContext").invoke(system);
        PackageManager packages = context.getPackageManager();
        if (args[0].equals("timezone")) {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // With no epoch argument, expected stays 0, so only the time zone is set and the clock
            // check is skipped.
            long expected = args.length > 1 ? Long.parseLong(args[1]) : 0;
            if (args.length > 1 && (expected < 1735689600000L || expected > 4102444800000L)) throw new SecurityException("Invalid PC clock");
            alarm.setTimeZone("Etc/GMT+3");
            if (expected > 0) {
                alarm.setTime(expected);
                // The clock counts as applied when system time is within 15 seconds of the
                // requested value after setTime.
                if (Math.abs(System.currentTimeMillis() - expected) > 15000) {
                    throw new IllegalStateException("Clock not applied");
                }
            }
            // Success is confirmed by reading back the persisted property instead of relying on
            // setTimeZone alone.
            if (!"Etc/GMT+3".equals(prop("persist.sys.timezone"))) {
                throw new IllegalStateException("Timezone not applied");
            }
            System.out.println("RK_TIMEZONE_OK"); return;
        }
        // Each entry pairs a package name with its expected SHA-256; a package under another UID,
        // disabled, or with a different APK hash aborts every mode except timezone before any
        // component is touched.
        for (String[] expected : RockchipRules.hashes(firmware)) {
            ApplicationInfo info = packages.getApplicationInfo(expected[0], 0);
            if (info.uid != android.os.Process.SYSTEM_UID || !info.enabled || !sha(info.sourceDir).equals(expected[1]))
                throw new SecurityException("APK/UID/state changed: " + expected[0]);
        }
        // before[i] holds the setting of targets[i], so the rollback can restore each target by
        // the same index.
        String[] targets = RockchipRules.targets(firmware); int[] before = new int[targets.length];
        for (int i = 0; i < targets.length; i++) {
            ComponentName target = ComponentName.unflattenFromString(targets[i]);
            // The target must exist as an activity, receiver or service of its package, or every
            // mode aborts.
            PackageInfo info = packages.getPackageInfo(target.getPackageName(),
                PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
            if (!has(info.activities, target.getClassName()) && !has(info.receivers, target.getClassName())
                && !has(info.services, target.getClassName()))
                throw new SecurityException("Component missing: " + targets[i]);
            before[i] = packages.getComponentEnabledSetting(target);
            System.out.println("BEFORE " + targets[i] + "=" + before[i]);
        }
        if (args[0].equals("apply")) {
            // Apply starts only if the default HOME already resolves to OWN and OWN is enabled.
            ResolveInfo home = packages.resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
            if (home == null || !OWN.equals(home.activityInfo.packageName)
                || !packages.getApplicationInfo(OWN, 0).enabled)
                throw new SecurityException("Own HOME not ready");
            try {
                // All targets are disabled first with DONT_KILL_APP, and only then are the
                // services among them stopped in a second pass.
                for (String target : targets) packages.setComponentEnabledSetting(
                    ComponentName.unflattenFromString(target),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                for (String target : targets) {
                    ComponentName component = ComponentName.unflattenFromString(target);
                    // GET_DISABLED_COMPONENTS is needed because the components were just disabled
                    // and would otherwise be left out of the service list.
                    PackageInfo info = packages.getPackageInfo(component.getPackageName(),
                        PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_SERVICES);
                    if (has(info.services, component.getClassName())) stopService(component);
                }
            } catch (Exception failure) {
                // The rollback restores every target, including ones that were never changed; each
                // restore failure is attached to the original exception as suppressed.
                for (int i = 0; i < targets.length; i++) try {
                    packages.setComponentEnabledSetting(ComponentName.unflattenFromString(targets[i]), before[i],
                        PackageManager.DONT_KILL_APP);
                } catch (Exception restore) { failure.addSuppressed(restore); }
                throw failure;
            }
        }
        for (String target : targets) {
            int after = packages.getComponentEnabledSetting(ComponentName.unflattenFromString(target));
            System.out.println("AFTER " + target + "=" + after);
            // check only reports, while apply and verify both require every target to read back as
            // DISABLED.
            if (!args[0].equals("check") && after != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                throw new IllegalStateException("Component did not stay disabled: " + target);
        }
        // For example, a successful verify prints RK_VERIFY_OK followed by the firmware string.
        System.out.println("RK_" + args[0].toUpperCase(Locale.ROOT) + "_OK " + firmware);
    }
}
