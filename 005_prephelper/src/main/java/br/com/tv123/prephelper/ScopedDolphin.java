/*
 * Runs as a root main that gates every action on DolphinRules.matches and UID 0, then builds a
 * system Context through ActivityThread to reach PackageManager and AlarmManager. The timezone
 * action sets a fixed zone and, optionally, the wall clock. The store actions inspect one exact
 * Play Store build, then send (store) and confirm through sqlite3 (store and store-verify) two
 * Google services overrides. check, apply and verify hash the OEM APKs and record each target
 * component's state. apply then disables the targets, rolling back on failure, and apply and
 * verify confirm the final states. main maps success to exit code 0 and any Throwable to 1.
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
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

/** Root process: exact Dolphin firmware verification, OEM component disabling, clock/timezone and Store flags. */
public final class ScopedDolphin {
  static final String OWN = "br.com.tv123.launcher";

  public static void main(String[] args) {
    try { run(args); System.exit(0); }
    catch (Throwable t) { t.printStackTrace(); System.exit(1); }
  }

  /**
   * Reads properties by reflection on SystemProperties.get. An unset property comes back as an
   * empty string, which simply fails the comparisons in DolphinRules.
   */
  static String prop(String name) throws Exception {
    return (String) Class.forName("android.os.SystemProperties")
        .getMethod("get", String.class).invoke(null, name);
  }

  /**
   * Locale.ROOT keeps the hex digits independent of the device locale. The result is 64 lowercase
   * characters, the form the rule tables use.
   */
  static String sha(String path) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (FileInputStream input = new FileInputStream(path)) {
      byte[] buffer = new byte[65_536]; int count;
      while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
    }
    StringBuilder hex = new StringBuilder();
    for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return hex.toString();
  }

  /**
   * Only class names are compared; the package is fixed by which PackageInfo the caller passes. A
   * null array means no match.
   */
  static boolean has(ComponentInfo[] components, String className) {
    if (components != null) for (ComponentInfo component : components)
      if (component.name.equals(className)) return true;
    return false;
  }

  /**
   * Runs a command with stderr merged into stdout. Output is read on a separate thread so the
   * child cannot stall on a full pipe. exitValue is polled every 100 ms for up to 30 s. A non-zero
   * exit, or output containing "Error:" or "Exception", counts as a refusal.
   */
  static String command(String... args) throws Exception {
    Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
    ByteArrayOutputStream sink = new ByteArrayOutputStream();
    // Collects at most 64 KiB of the combined output.
    Thread pump = new Thread(() -> {
      try {
        byte[] buffer = new byte[1024]; int count;
        while ((count = process.getInputStream().read(buffer)) != -1)
          if (sink.size() + count <= 65_536) sink.write(buffer, 0, count);
      } catch (Exception ignored) { }
    });
    pump.start(); long deadline = SystemClock.elapsedRealtime() + 30_000L;
    while (true) {
      try { process.exitValue(); break; }
      catch (IllegalThreadStateException waiting) {
        // On timeout the child is destroyed before the exception is thrown.
        if (SystemClock.elapsedRealtime() > deadline) { process.destroy(); throw new IllegalStateException("Command timed out"); }
        Thread.sleep(100L);
      }
    }
    // The wait for the reader is capped at 2 s, so output still in flight may be missing from the
    // checks below.
    pump.join(2_000L); String output = sink.toString("UTF-8");
    if (process.exitValue() != 0 || output.contains("Error:") || output.contains("Exception"))
      throw new IllegalStateException("Command refused: " + output);
    return output.trim();
  }

  static void run(String[] args) throws Exception {
    // The action must be the first argument. Only timezone accepts a second one; the other actions
    // ignore extras.
    if (args.length < 1 || !Arrays.asList("check", "apply", "verify", "timezone", "store", "store-verify").contains(args[0]))
      throw new IllegalArgumentException("Unknown action");
    if (!DolphinRules.matches(prop("ro.hardware"), prop("ro.product.device"),
        Build.VERSION.SDK_INT, prop("ro.build.fingerprint")) || android.os.Process.myUid() != 0)
      throw new SecurityException("Exact firmware and root required");
    // ActivityThread.systemMain needs a looper on the calling thread, so one is prepared unless
    // already present.
    if (Looper.myLooper() == null) Looper.prepareMainLooper();
    Class<?> at = Class.forName("android.app.ActivityThread");
    Context ctx = (Context) at.getMethod("getSystemContext").invoke(at.getMethod("systemMain").invoke(null));
    PackageManager pm = ctx.getPackageManager();
    if (args[0].equals("timezone")) {
      long pcMillis = 0L;
      if (args.length == 2) {
        pcMillis = Long.parseLong(args[1]);
        // The PC time must fall inside a fixed millisecond window, or the action is refused before
        // anything changes. Omitting the argument leaves pcMillis at 0, meaning the clock is not
        // touched.
        if (pcMillis < 1_735_689_600_000L || pcMillis > 4_102_444_800_000L)
          throw new SecurityException("Invalid PC clock");
      } else if (args.length != 1) throw new IllegalArgumentException("Unexpected time arguments");
      AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      // The zone is set before the clock. In the tz database, Etc/GMT+3 means three hours behind
      // UTC.
      alarm.setTimeZone("Etc/GMT+3");
      if (pcMillis > 0L) {
        alarm.setTime(pcMillis);
        // Up to 15 s of difference between the set value and the current reading is tolerated.
        if (Math.abs(System.currentTimeMillis() - pcMillis) > 15_000L)
          throw new IllegalStateException("Clock not applied");
      }
      // The zone is confirmed by reading the persisted property rather than trusting setTimeZone.
      if (!"Etc/GMT+3".equals(prop("persist.sys.timezone")))
        throw new IllegalStateException("Timezone not applied");
      System.out.println("DOLPHIN_TIMEZONE_OK");
      return;
    }
    // This branch handles both store and store-verify. Each skip path returns normally, so the
    // process still exits 0.
    if (args[0].startsWith("store")) {
      PackageInfo store;
      try { store = pm.getPackageInfo("com.android.vending", 0); }
      catch (PackageManager.NameNotFoundException missing) {
        System.out.println("DOLPHIN_STORE_SKIPPED: package missing"); return;
      }
      // Any other version code or digest leaves the Store untouched and reports a skip instead of
      // failing.
      if (!DolphinRules.storeAllowed(store.versionCode, sha(store.applicationInfo.sourceDir))) {
        System.out.println("DOLPHIN_STORE_SKIPPED: different Store build preserved"); return;
      }
      // Without the Google services database there is nothing to override. Only store-verify
      // treats that as an error.
      if (!new File("/data/data/com.google.android.gsf/databases/gservices.db").isFile()) {
        if (args[0].equals("store-verify"))
          throw new IllegalStateException("Google configuration missing");
        System.out.println("DOLPHIN_STORE_SKIPPED: Google configuration not initialized"); return;
      }
      if (args[0].equals("store")) {
        // The Store is stopped before the override broadcast. Both flags are sent as string extras
        // with the value false.
        command("/system/bin/am", "force-stop", "com.android.vending");
        command("/system/bin/am", "broadcast", "-a",
            "com.google.gservices.intent.action.GSERVICES_OVERRIDE", "-p", "com.google.android.gsf",
            "--es", "finsky.self_update_v2.enabled", "false",
            "--es", "finsky.user_check_for_self_update_enabled", "false");
      }
      // Both actions then count matching rows in the overrides table. command trims the output, so
      // exactly "2" means both flags are stored as false. A write that has not landed yet gives a
      // lower count and fails.
      String count = command("/system/xbin/sqlite3",
          "/data/data/com.google.android.gsf/databases/gservices.db",
          "SELECT count(*) FROM overrides WHERE name IN "
              + "('finsky.self_update_v2.enabled','finsky.user_check_for_self_update_enabled') "
              + "AND value='false';");
      if (!count.equals("2"))
        throw new IllegalStateException("Legacy Store flags not confirmed");
      System.out.println(args[0].equals("store") ? "DOLPHIN_STORE_APPLIED" : "DOLPHIN_STORE_VERIFY_OK");
      return;
    }
    // For check, apply and verify, every OEM package must still match its digest, run at UID 1000
    // and be enabled. getApplicationInfo throws NameNotFoundException if a package is absent.
    for (String[] expected : DolphinRules.hashes()) {
      ApplicationInfo app = pm.getApplicationInfo(expected[0], 0);
      if (!DolphinRules.oemAllowed(expected[0], app.uid, app.enabled, sha(app.sourceDir)))
        throw new SecurityException("OEM APK/UID/state changed: " + expected[0]);
    }
    String[] targets = DolphinRules.targets();
    int[] before = new int[targets.length];
    // Each target must exist as an activity, service or receiver before its current setting is
    // recorded. MATCH_DISABLED_COMPONENTS lets a repeated apply still find components it already
    // disabled.
    for (int i = 0; i < targets.length; i++) {
      ComponentName component = ComponentName.unflattenFromString(targets[i]);
      PackageInfo info = pm.getPackageInfo(component.getPackageName(),
          PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
              | PackageManager.GET_RECEIVERS | PackageManager.MATCH_DISABLED_COMPONENTS);
      if (!has(info.activities, component.getClassName()) && !has(info.services, component.getClassName())
          && !has(info.receivers, component.getClassName()))
        throw new SecurityException("Missing component " + targets[i]);
      before[i] = pm.getComponentEnabledSetting(component);
      System.out.println("BEFORE " + targets[i] + "=" + before[i]);
    }
    // apply requires that the HOME intent already resolves to OWN's package and that OWN is
    // enabled. This is checked before any component is changed.
    if (args[0].equals("apply")) {
      ResolveInfo home = pm.resolveActivity(
          new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
          PackageManager.MATCH_DEFAULT_ONLY);
      if (home == null || !OWN.equals(home.activityInfo.packageName)
          || !pm.getApplicationInfo(OWN, 0).enabled)
        throw new SecurityException("Own HOME not ready");
      try {
        for (String flat : targets)
          pm.setComponentEnabledSetting(ComponentName.unflattenFromString(flat),
              PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
              PackageManager.DONT_KILL_APP);
        // Disabling uses DONT_KILL_APP, so the running SystemService is stopped explicitly. A
        // refused stop also triggers the rollback below.
        System.out.println(command("/system/bin/am", "stopservice", "--user", "0", "-n",
            "com.android.netservice/.SystemService"));
      }
      catch (Exception failure) {
        // Roll back to the states recorded before the change.
        for (int i = 0; i < targets.length; i++)
          try {
            // Each restore is attempted independently. Its failures are attached to the original
            // exception, which is then rethrown.
            pm.setComponentEnabledSetting(ComponentName.unflattenFromString(targets[i]), before[i],
                PackageManager.DONT_KILL_APP);
          } catch (Exception alsoFailure) { failure.addSuppressed(alsoFailure); }
        throw failure;
      }
    }
    // check only prints the states. apply and verify fail unless every target reads DISABLED.
    for (String flat : targets) {
      int after = pm.getComponentEnabledSetting(ComponentName.unflattenFromString(flat));
      System.out.println("AFTER " + flat + "=" + after);
      if (!args[0].equals("check") && after != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
        throw new IllegalStateException("Component not disabled");
    }
    // For example, the verify action prints DOLPHIN_VERIFY_OK.
    System.out.println("DOLPHIN_" + args[0].toUpperCase(Locale.ROOT) + "_OK");
  }
}
