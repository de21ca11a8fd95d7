/*
 * Root command-line tool that refuses to run unless the firmware matches DolphinRules, then gets a
 * system Context through ActivityThread reflection and performs the action named by the first
 * argument. "timezone" sets the zone and, optionally, the wall clock. "store" and "store-verify"
 * check the store APK, then write or confirm two gservices overrides using am and sqlite3.
 * "check", "verify" and "apply" verify the OEM APKs and record the target components' states;
 * apply also disables them, rolls back on failure and stops the service. Each action prints a
 * fixed token on success, and main turns any exception into exit status 1.
 */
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
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

public final class ScopedDolphin {
    /**
     * Package whose activity must already resolve as HOME before apply disables the OEM launcher.
     */
    static final String OWN = "com.scmcontrol.premiumnptvlauncher2";

    /**
     * Calls the hidden SystemProperties.get(String) through reflection; lookup and invocation
     * failures propagate to the caller.
     */
    static String prop(String key) throws Exception {
        return (String) Class.forName("android.os.SystemProperties")
                .getMethod("get", String.class).invoke(null, key);
    }

    /**
     * Streams the file in 64 KiB chunks so a large APK is never held whole. It then prints 64
     * lowercase hex characters; item & 255 turns a signed byte such as -1 into 255, which prints
     * as "ff".
     */
    static String sha(String path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(path)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder out = new StringBuilder();
        for (byte item : digest.digest()) {
            out.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return out.toString();
    }

    /**
     * Compares fully qualified class names; a null array, meaning the package declares none of
     * that kind, counts as not found.
     */
    static boolean has(ComponentInfo[] values, String name) {
        if (values != null) for (ComponentInfo value : values) if (value.name.equals(name)) return true;
        return false;
    }

    /**
     * Runs the program directly, without a shell, with stderr merged into stdout, and returns the
     * trimmed text. It throws on timeout, on a nonzero exit, or when the output contains "Error:"
     * or "Exception", so a failure reported only as text is still caught.
     */
    static String command(String... args) throws Exception {
        Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Drains output on its own thread while the loop below polls for exit. Capture stops once
        // another chunk would pass 64 KiB.
        Thread reader = new Thread(() -> {
            try {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = process.getInputStream().read(buffer)) != -1) {
                    if (output.size() + count > 65536) break;
                    output.write(buffer, 0, count);
                }
            } catch (Exception ignored) {}
        });
        reader.start();
        long deadline = SystemClock.elapsedRealtime() + 30000L;
        // exitValue throws IllegalThreadStateException while the process is still running, so this
        // polls every 100 ms until exit or the 30 s deadline.
        while (true) {
            try {
                process.exitValue();
                break;
            } catch (IllegalThreadStateException ignored) {
                if (SystemClock.elapsedRealtime() > deadline) {
                    process.destroy();
                    throw new IllegalStateException("Command timed out");
                }
                Thread.sleep(100);
            }
        }
        // Gives the reader at most 2 s to finish collecting output after the process exits.
        reader.join(2000);
        String text = output.toString("UTF-8");
        if (process.exitValue() != 0 || text.contains("Error:") || text.contains("Exception")) {
            throw new IllegalStateException("Command refused: " + text);
        }
        return text.trim();
    }

    /**
     * Exit status 0 only when run returns normally, so a calling script can rely on the status
     * alone.
     */
    public static void main(String[] args) {
        try {
            run(args);
            System.exit(0);
        } catch (Throwable error) {
            error.printStackTrace();
            System.exit(1);
        }
    }

    static void run(String[] args) throws Exception {
        if (args.length < 1 || !Arrays.asList("check", "apply", "verify", "timezone", "store", "store-verify")
                .contains(args[0])) throw new IllegalArgumentException("Unknown action");
        // Hardware, device, SDK 24 and fingerprint must all match, and the process must run as UID
        // 0.
        if (!DolphinRules.matches(prop("ro.hardware"), prop("ro.product.device"),
                Build.VERSION.SDK_INT, prop("ro.build.fingerprint"))
                || android.os.Process.myUid() != 0) {
            throw new SecurityException("Exact firmware and root required");
        }
        // Prepares a main looper only when the thread has none, because preparing a second one on
        // the same thread throws.
        if (Looper.myLooper() == null) Looper.prepareMainLooper();
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        // systemMain creates a system-process ActivityThread; its system context supplies the
        // PackageManager and the system services used below.
        Object thread = activityThread.getMethod("systemMain").invoke(null);
        Context context = (Context) activityThread.getMethod("getSystemContext").invoke(thread);
        PackageManager packages = context.getPackageManager();
        if (args[0].equals("timezone")) {
            // 0 means the clock is left alone. One extra argument must lie inside the fixed
            // bounds; any other argument count is rejected.
            long millis = 0;
            if (args.length == 2) {
                millis = Long.parseLong(args[1]);
                if (millis < 1735689600000L || millis > 4102444800000L) {
                    throw new SecurityException("Invalid PC clock");
                }
            } else if (args.length != 1) {
                throw new IllegalArgumentException("Unexpected time arguments");
            }
            AlarmManager clock = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            clock.setTimeZone("Etc/GMT+3");
            if (millis > 0) {
                clock.setTime(millis);
                // Confirms the clock change took effect: the current time must be within 15 s of
                // the requested value.
                if (Math.abs(System.currentTimeMillis() - millis) > 15000L) {
                    throw new IllegalStateException("Clock not applied");
                }
            }
            if (!"Etc/GMT+3".equals(prop("persist.sys.timezone"))) {
                throw new IllegalStateException("Timezone not applied");
            }
            System.out.println("DOLPHIN_TIMEZONE_OK");
            return;
        }
        if (args[0].startsWith("store")) {
            PackageInfo store;
            try {
                store = packages.getPackageInfo("com.android.vending", 0);
            } catch (PackageManager.NameNotFoundException missing) {
                System.out.println("DOLPHIN_STORE_SKIPPED: package missing");
                return;
            }
            // A different store version or APK is reported as skipped and exits with status 0, not
            // as a failure.
            if (!DolphinRules.storeAllowed(store.versionCode, sha(
                    store.applicationInfo.sourceDir))) {
                System.out.println("DOLPHIN_STORE_SKIPPED: different Store build preserved");
                return;
            }
            File gservicesDatabase = new File(
                    "/data/data/com.google.android.gsf/databases/gservices.db");
            // A missing database makes "store" skip but makes "store-verify" fail.
            if (!gservicesDatabase.isFile()) {
                if (args[0].equals("store-verify")) {
                    throw new IllegalStateException("Google configuration missing");
                }
                System.out.println("DOLPHIN_STORE_SKIPPED: Google configuration not initialized");
                return;
            }
            // Only "store" writes the overrides; "store-verify" goes straight to the query.
            if (args[0].equals("store")) {
                command("/system/bin/am", "force-stop", "com.android.vending");
                command("/system/bin/am", "broadcast", "-a",
                        "com.google.gservices.intent.action.GSERVICES_OVERRIDE",
                        "-p", "com.google.android.gsf",
                        "--es", "finsky.self_update_v2.enabled", "false",
                        "--es", "finsky.user_check_for_self_update_enabled", "false");
            }
            // Counts the two override names whose value is 'false'. The trimmed output must be
            // exactly "2"; for example, "1" when one override is missing fails.
            String flags = command("/system/xbin/sqlite3", gservicesDatabase.getPath(),
                    "SELECT count(*) FROM overrides WHERE name IN ('finsky.self_update_v2.enabled','finsky.user_check_for_self_update_enabled') AND value='false';");
            if (!flags.equals("2")) throw new IllegalStateException("Legacy Store flags not confirmed");
            System.out.println(args[0].equals("store")
                    ? "DOLPHIN_STORE_APPLIED" : "DOLPHIN_STORE_VERIFY_OK");
            return;
        }
        // Runs before any component is touched. A missing package throws NameNotFoundException,
        // and a changed UID, enabled state or digest throws SecurityException, so nothing is
        // changed on any mismatch.
        for (String[] value : DolphinRules.hashes()) {
            ApplicationInfo app = packages.getApplicationInfo(value[0], 0);
            if (!DolphinRules.oemAllowed(value[0], app.uid, app.enabled, sha(app.sourceDir))) {
                throw new SecurityException("OEM APK/UID/state changed: " + value[0]);
            }
        }
        String[] names = DolphinRules.targets();
        // Holds the recorded settings in the same order as names so rollback can restore each one.
        int[] previous = new int[names.length];
        for (int index = 0; index < names.length; index++) {
            ComponentName name = ComponentName.unflattenFromString(names[index]);
            // GET_DISABLED_COMPONENTS keeps components that are already disabled in the lists, so
            // a rerun after apply still finds them.
            PackageInfo info = packages.getPackageInfo(name.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
                            | PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS);
            if (!has(info.activities, name.getClassName())
                    && !has(info.services, name.getClassName())
                    && !has(info.receivers, name.getClassName())) {
                throw new SecurityException("Missing component " + names[index]);
            }
            // Records the explicit setting, such as COMPONENT_ENABLED_STATE_DEFAULT, which
            // rollback writes back unchanged.
            previous[index] = packages.getComponentEnabledSetting(name);
            System.out.println("BEFORE " + names[index] + "=" + previous[index]);
        }
        if (args[0].equals("apply")) {
            ResolveInfo home = packages.resolveActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
            // Requires the own package to already be the resolved, enabled HOME, so a home
            // activity still exists after the OEM launcher is disabled.
            if (home == null || !OWN.equals(home.activityInfo.packageName)
                    || !packages.getApplicationInfo(OWN, 0).enabled) {
                throw new SecurityException("Own HOME not ready");
            }
            try {
                for (String entry : names) {
                    packages.setComponentEnabledSetting(ComponentName.unflattenFromString(entry),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }
            } catch (Exception failure) {
                // Restore the states recorded before the change
                for (int index = 0; index < names.length; index++) {
                    // Each restore is tried separately; a failed restore is attached as suppressed
                    // so the remaining restores still run and the original failure is rethrown.
                    try {
                        packages.setComponentEnabledSetting(ComponentName.unflattenFromString(names[index]),
                                previous[index], PackageManager.DONT_KILL_APP);
                    } catch (Exception rollback) {
                        failure.addSuppressed(rollback);
                    }
                }
                throw failure;
            }
            // DONT_KILL_APP leaves the package processes running, so the service is stopped
            // explicitly through am.
            System.out.println(command("/system/bin/am", "stopservice", "--user", "0", "-n",
                    "com.android.netservice/.SystemService"));
        }
        // Runs for every component action: "check" only prints, while "verify" and "apply" require
        // every component to read COMPONENT_ENABLED_STATE_DISABLED.
        for (String entry : names) {
            int state = packages.getComponentEnabledSetting(ComponentName.unflattenFromString(entry));
            System.out.println("AFTER " + entry + "=" + state);
            if (!args[0].equals("check") && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                throw new IllegalStateException("Component not disabled");
            }
        }
        // The token names the action, for example "DOLPHIN_APPLY_OK".
        System.out.println("DOLPHIN_" + args[0].toUpperCase(Locale.ROOT) + "_OK");
    }
}
