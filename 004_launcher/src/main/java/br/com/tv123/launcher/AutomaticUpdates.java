/*
 * Runs unattended app updates: tick walks a catalog, downloads and validates at most one
 * qualifying APK per pass, and journals a "started" record for that package. It then commits a
 * Package Installer session, whose broadcast outcome comes back through result. The journal is one
 * JSON object in an AtomicFile, and every read-modify-write of it happens under the JOURNAL
 * monitor. The enabled flag, install mode and user-facing summary live in shared preferences. BUSY
 * keeps passes and manual installs apart, and a file lock keeps passes exclusive. For the
 * launcher's own package, recoverSelf later checks the installed APK against the record and may
 * bring MainActivity back once.
 */
package br.com.tv123.launcher;

import android.Manifest;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Unattended application updates through the Package Installer, tracked in a
 * per-package JSON journal.
 */
public final class AutomaticUpdates {
    private static final String PREFS = "automatic-updates";
    /**
     * Monitor for every journal read-modify-write; it is reentrant, so methods that already hold
     * it can still call get and put.
     */
    private static final Object JOURNAL = new Object();
    /**
     * Shared claim between tick and manual runs; whoever sets it from false to true owns it until
     * it is cleared.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    private AutomaticUpdates() {}

    /**
     * True only when neither a pass nor another manual run holds the claim; a caller that gets
     * true must call endManual when finished.
     */
    public static boolean beginManual() {
        return BUSY.compareAndSet(false, true);
    }

    /**
     * Clears the claim unconditionally, so it must only follow a beginManual that returned true,
     * or it would release a running pass's claim.
     */
    public static void endManual() {
        BUSY.set(false);
    }

    public static boolean enabled(Context context) {
        // Defaults to false, so nothing is installed until enable(context, true) is called.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    public static void enable(Context context, boolean value) {
        // commit writes synchronously, so the flag is on disk before the job is rescheduled.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", value).commit();
        FleetJob.schedule(context);
    }

    public static String configuredMode(Context context) {
        // Empty until authorize has run; tick skips every entry while the mode is empty.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("mode", "");
    }

    public static boolean managed(Context context) {
        DevicePolicyManager policy =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A missing policy service counts as not being device owner.
        return policy != null && policy.isDeviceOwnerApp(context.getPackageName());
    }

    public static boolean installationPermission(Context context) {
        // Device ownership is enough on any API level; otherwise API 26 or later and the per-app
        // unknown-sources grant are required, so a non-owner below 26 always gets false.
        return managed(context)
                || Build.VERSION.SDK_INT >= 26
                    && context.getPackageManager().canRequestPackageInstalls();
    }

    private static boolean updatePermission(Context context) {
        // That permission only exists from API 31, so older devices always get false.
        return Build.VERSION.SDK_INT >= 31
                && context.checkSelfPermission(Manifest.permission.UPDATE_PACKAGES_WITHOUT_USER_ACTION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean selfCapable(Context context) {
        // Any exception from the policy or from the lookups is treated as not capable, rather than
        // failing the caller.
        try {
            return SelfSetupPolicy.selfEligible(Build.VERSION.SDK_INT,
                    context.getApplicationInfo().targetSdkVersion, managed(context),
                    installationPermission(context), updatePermission(context));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean homeSelected(Context context) {
        // With no chosen default, resolution yields a chooser outside this package, so the result
        // is true only when this launcher is the default Home.
        ResolveInfo resolved = context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        return resolved != null && resolved.activityInfo != null
                && context.getPackageName().equals(resolved.activityInfo.packageName);
    }

    public static boolean selfReady(Context context) {
        // Readiness combines ownership, self-update capability and being the default Home; the
        // actual rule lives in SelfSetupPolicy.ready.
        return SelfSetupPolicy.ready(managed(context), selfCapable(context), homeSelected(context));
    }

    /** Persist the install mode available right now. */
    public static String authorize(Context context) {
        // The mode is derived from the current state and stored even when it is empty, which turns
        // off installs in tick until the next authorize.
        String mode = SelfSetupPolicy.mode(Build.VERSION.SDK_INT, managed(context),
                installationPermission(context), updatePermission(context));
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("mode", mode).commit();
        return mode;
    }

    private static File ledger(Context context) {
        // Lives in the app-private files directory, so it is removed together with the app's data.
        return new File(context.getFilesDir(), "automatic-updates.json");
    }

    private static JSONObject read(Context context) throws Exception {
        File file = ledger(context);
        // A missing journal reads as empty; AtomicFile.openRead also falls back to the backup left
        // by an interrupted write.
        if (!file.exists()) return new JSONObject();
        AtomicFile atomic = new AtomicFile(file);
        try (InputStream in = atomic.openRead()) {
            return new JSONObject(Transfer.readText(in));
        }
    }

    private static void save(Context context, JSONObject value) throws Exception {
        AtomicFile atomic = new AtomicFile(ledger(context));
        FileOutputStream out = null;
        try {
            // startWrite and finishWrite only replace the journal after a complete write; on error
            // failWrite discards the partial file and the error is rethrown. If startWrite itself
            // throws, out stays null and nothing is discarded.
            out = atomic.startWrite();
            out.write(value.toString().getBytes("UTF-8"));
            atomic.finishWrite(out);
        } catch (Exception error) {
            if (out != null) atomic.failWrite(out);
            throw error;
        }
    }

    public static String state(Context context, String packageName) {
        // Returns "" when the package has no record, otherwise its phase; an unreadable journal
        // reports "uncertain". Both reads happen under the lock, so they see the same file.
        synchronized (JOURNAL) {
            try {
                return read(context).optJSONObject(packageName) == null
                        ? "" : read(context).getJSONObject(packageName).optString("phase");
            } catch (Exception ignored) {
                return "uncertain";
            }
        }
    }

    public static String summary(Context context) {
        // Default text until the first note is written.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("summary", "Ainda não houve atualização automática.");
    }

    private static void note(Context context, String value) {
        // apply writes asynchronously; checkedAt stamps the time of every note.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("summary", value)
                .putLong("checkedAt", System.currentTimeMillis()).apply();
    }

    private static void put(Context context, String packageName, JSONObject value) throws Exception {
        // The whole journal is reread and rewritten, and holding JOURNAL keeps concurrent puts
        // from dropping each other's entries.
        synchronized (JOURNAL) {
            JSONObject ledger = read(context);
            ledger.put(packageName, value);
            save(context, ledger);
        }
    }

    private static JSONObject get(Context context, String packageName) throws Exception {
        synchronized (JOURNAL) {
            // Null when the package has never been journaled.
            return read(context).optJSONObject(packageName);
        }
    }

    private static boolean completed(Context context, String packageName, JSONObject record)
            throws Exception {
        // Done means the installed version is at least the recorded one and the signer matches.
        // For example, a record for version 42 with 43 installed by the same signer counts as
        // done. A missing package gives false, and missing keys throw.
        PackageInfo info = ApkCache.info(context, packageName);
        return info != null
                && ApkCache.version(info) >= record.getLong("version")
                && ApkCache.signer(info).equals(record.getString("signer"));
    }

    public static boolean network(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Metered networks are refused up front, even over Wi-Fi.
        if (manager == null || manager.isActiveNetworkMetered()) return false;
        NetworkCapabilities capabilities =
                manager.getNetworkCapabilities(manager.getActiveNetwork());
        // Requires internet capability over Wi-Fi or Ethernet, so cellular and other transports
        // are refused.
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    private static boolean nativeAllowed(Context context, int target, String packageName) {
        try {
            String owner = null;
            // From API 34 the update owner is preferred when one is set; otherwise the installer
            // package name stands in for the owner.
            if (Build.VERSION.SDK_INT >= 34
                    && context.getPackageManager().getInstallSourceInfo(packageName)
                        .getUpdateOwnerPackageName() != null) {
                owner = context.getPackageManager().getInstallSourceInfo(packageName)
                        .getUpdateOwnerPackageName();
            } else {
                owner = context.getPackageManager().getInstallerPackageName(packageName);
            }
            return AutomaticUpdatePolicy.nativeEligible(Build.VERSION.SDK_INT, target,
                    context.getPackageName().equals(owner),
                    context.getPackageName().equals(packageName));
        } catch (Exception ignored) {
            // A lookup failure, such as a package that is not installed, refuses silent install.
            return false;
        }
    }

    public static boolean selfAutomatic(Context context) {
        // A self record in phase failed, confirmation or uncertain blocks automatic self-update
        // until it changes, so a problem install is not retried blindly.
        if (!enabled(context) || !FleetManager.prefetch(context)) return false;
        try {
            JSONObject record = get(context, context.getPackageName());
            if (record != null && ("failed".equals(record.optString("phase"))
                    || "confirmation".equals(record.optString("phase"))
                    || "uncertain".equals(record.optString("phase")))) return false;
        } catch (Exception ignored) {
            return false;
        }
        try {
            String mode = configuredMode(context);
            // Managed mode still requires current device ownership; android mode requires being
            // default Home and passing self-eligibility without ownership; any other mode refuses.
            if ("managed".equals(mode)) return managed(context);
            if ("android".equals(mode)) {
                return homeSelected(context) && SelfSetupPolicy.selfEligible(Build.VERSION.SDK_INT,
                        context.getApplicationInfo().targetSdkVersion, false,
                        installationPermission(context), updatePermission(context));
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Leaving before the self-update installs cancels the later return to Home. */
    public static void userLeaving(Context context) {
        // Only a self record still in "started" is changed; clearing resumeHome stops recoverSelf
        // from relaunching MainActivity after the install.
        synchronized (JOURNAL) {
            try {
                JSONObject record = get(context, context.getPackageName());
                if (record != null && record.optBoolean("self")
                        && "started".equals(record.optString("phase"))) {
                    put(context, context.getPackageName(), record.put("resumeHome", false));
                }
            } catch (Exception ignored) {}
        }
    }

    /** Confirms an installed self-update and, at most once, brings MainActivity back. */
    public static void recoverSelf(Context context, boolean startHome) {
        // The expensive comparisons run outside the lock; the record is then reread under JOURNAL
        // and its token compared, so a record replaced meanwhile is left alone.
        try {
            JSONObject before = get(context, context.getPackageName());
            if (before == null || !before.optBoolean("self")) return;
            PackageInfo initial = ApkCache.info(context, context.getPackageName());
            if (initial == null) return;
            // Early exit when this exact lastUpdateTime was already verified and either no return
            // to Home is wanted or it was already claimed, which avoids rehashing the APK on every
            // call.
            if (before.optBoolean("installedHashVerified")
                    && before.optLong("verifiedUpdateTime", -1L) == initial.lastUpdateTime
                    && (!before.optBoolean("resumeHome")
                            || before.optLong("homeResumeClaimedAt", 0L) > 0)) return;
            boolean sameSigner = ApkCache.signer(initial).equals(before.optString("signer"));
            // An unchanged uid and first-install time show the package was updated in place rather
            // than uninstalled and reinstalled.
            boolean sameUid = initial.applicationInfo.uid == before.optInt("uid", -1);
            boolean sameFirst = initial.firstInstallTime == before.optLong("firstInstall", -1L);
            long installedVersion = ApkCache.version(initial);
            long scheduledVersion = before.optLong("version");
            // Only the exact APK that was committed, matched by hash, counts as the replacement.
            boolean sameHash = installedVersion == scheduledVersion
                    && PrepFiles.hash(new File(initial.applicationInfo.sourceDir))
                    .equals(before.optString("sha256"));
            boolean exact = SelfUpdatePolicy.exactReplacement(installedVersion,
                    scheduledVersion, sameSigner, sameHash, sameUid, sameFirst);
            boolean launch = false;
            String launchToken = null;
            synchronized (JOURNAL) {
                JSONObject record = get(context, context.getPackageName());
                // A different token means a newer attempt now owns the record.
                if (record == null || !before.optString("token")
                        .equals(record.optString("token"))) return;
                PackageInfo current = ApkCache.info(context, context.getPackageName());
                // The installed version must still be the one just examined; otherwise another
                // install landed in between.
                if (current == null || ApkCache.version(current) != installedVersion) return;
                // A non-exact result that is not a newer same-signer build leaves the record as it
                // is, for example still "started".
                if (!exact) {
                    // A newer build from the same signer is already installed; close the record.
                    if (installedVersion > scheduledVersion && sameSigner && sameUid && sameFirst) {
                        put(context, context.getPackageName(), record.put("phase", "done")
                                .put("observedNewer", true).put("resumeHome", false));
                    }
                    return;
                }
                // Storing lastUpdateTime here lets the early exit above match on later calls.
                record.put("phase", "done").put("recoveredAt", System.currentTimeMillis())
                        .put("installedHashVerified", true)
                        .put("verifiedUpdateTime", initial.lastUpdateTime);
                // Milliseconds since the commit request; for example, a commit at T recovered at
                // T+30000 gives 30000. A missing commitRequestedAt counts from zero and gives a
                // very large value.
                long confirmedFor = System.currentTimeMillis() - record.optLong("commitRequestedAt", 0);
                if (enabled(context)
                        && SelfUpdatePolicy.resume(true, record.optBoolean("resumeHome"),
                        record.optLong("homeResumeClaimedAt", 0) > 0, confirmedFor)) {
                    // If the app is already in front, the resume is claimed without launching; a
                    // call with startHome false, as from tick, leaves the claim open for a later
                    // call.
                    if (FleetManager.foreground) {
                        record.put("homeResumeClaimedAt", System.currentTimeMillis())
                                .put("homeAlreadyVisible", true);
                    } else if (startHome) {
                        launch = true;
                        launchToken = record.optString("token");
                        record.put("homeResumeClaimedAt", System.currentTimeMillis());
                    }
                }
                // The record is saved and the summary set before any launch, so a crash during
                // startActivity cannot cause a second claim.
                put(context, context.getPackageName(), record);
                note(context, "Aurora: autoatualização confirmada; dados mantidos.");
            }
            if (launch) {
                // The activity is started outside the lock; afterwards the token is checked again,
                // so the timestamp only lands on the same attempt's record.
                context.startActivity(new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                synchronized (JOURNAL) {
                    JSONObject record = get(context, context.getPackageName());
                    if (record != null && launchToken.equals(record.optString("token"))) {
                        put(context, context.getPackageName(),
                                record.put("homeStartRequestedAt", System.currentTimeMillis()));
                    }
                }
            }
        } catch (Exception ignored) {
            // Any failure here, including hashing or journal errors, only updates the summary and
            // leaves the journal as it was.
            note(context, "Aurora: conferir retomada; a instalação não será repetida automaticamente.");
        }
    }

    /** A bounded pass; an exceptional session is recorded and left out of automatic retry. */
    public static void tick(Context context, Catalog catalog, AtomicBoolean stop, long deadline) {
        // Self-recovery runs on every pass but never launches MainActivity from here.
        recoverSelf(context, false);
        // BUSY is claimed last, so the earlier checks can return without leaving it set; once it
        // is claimed, the finally below always clears it.
        if (!enabled(context) || !FleetManager.prefetch(context) || !FleetManager.foreground
                || !network(context) || !BUSY.compareAndSet(false, true)) return;
        // The file lock spans processes: tryLock gives null when another process holds it, and a
        // holder in this process raises OverlappingFileLockException.
        try (RandomAccessFile lock = new RandomAccessFile(
                new File(context.getFilesDir(), "automatic-updates.lock"), "rw");
             FileChannel channel = lock.getChannel();
             FileLock held = channel.tryLock()) {
            if (held == null) return;
            Catalog candidate = catalog;
            // The self release is merged into the catalog only when automatic self-update is
            // currently allowed.
            if (selfAutomatic(context)) candidate = SelfUpdateRelease.merge(context, catalog);
            for (Catalog.Entry entry : candidate.apps) {
                // Stop, deadline, the enabled flag and foreground state are rechecked before each
                // entry.
                if (stop.get() || SystemClock.elapsedRealtime() > deadline
                        || !enabled(context)) break;
                if (!FleetManager.foreground) break;
                try {
                // Each entry has its own try, so one failure is noted and the loop moves on to the
                // next entry.
                JSONObject record = get(context, entry.packageName);
                // Reconciles an install that landed without its result broadcast being processed,
                // so the record becomes "done".
                if (record != null && completed(context, entry.packageName, record)
                        && !"done".equals(record.optString("phase"))) {
                    put(context, entry.packageName, record.put("phase", "done"));
                }
                PackageInfo installed = ApkCache.info(context, entry.packageName);
                if (context.getPackageName().equals(entry.packageName) && !selfAutomatic(context)) continue;
                if (!AutomaticUpdatePolicy.candidate(entry.enabled, ApkCache.compatible(entry),
                        ApkCache.version(installed), entry.versionCode, record != null
                        && entry.sha256.equals(record.optString("sha256"))
                        && AutomaticUpdatePolicy.blocked(record.optString("phase")))) continue;
                // Records still started or uncertain are never retried; a blocked phase only holds
                // for the same sha256, so a new build gets a new attempt.
                if (record != null && "started".equals(record.optString("phase"))) continue;
                if (record != null && "uncertain".equals(record.optString("phase"))) continue;
                if (record != null && entry.sha256.equals(record.optString("sha256"))
                        && AutomaticUpdatePolicy.blocked(record.optString("phase"))) continue;
                // A different signer would not replace the installed app in place, so the entry is
                // skipped and the current app kept.
                if (!ApkCache.signer(installed).equals(entry.signer)) {
                    note(context, entry.label + ": assinatura diferente; aplicativo preservado.");
                    continue;
                }
                String mode = configuredMode(context);
                // Android mode needs API 31 or later plus both grants; managed mode needs current
                // device ownership; an empty or unknown mode skips the entry.
                if ("android".equals(mode)) {
                    if (Build.VERSION.SDK_INT < 31 || !installationPermission(context)
                            || !updatePermission(context)) continue;
                }
                if (mode.isEmpty()) continue;
                if ("managed".equals(mode)) {
                    DevicePolicyManager policy =
                            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    if (policy == null || !policy.isDeviceOwnerApp(context.getPackageName())) continue;
                } else if (!"android".equals(mode)) {
                    continue;
                }
                // Only entries under the fixed release URL prefix are downloaded.
                if (!entry.apkUrl.startsWith("https://updates.example/launcher/releases/")) continue;
                File apk = ApkCache.obtain(context, entry,
                        (transferred, total) -> {
                            if (!FleetManager.foreground || !enabled(context)
                                    || SystemClock.elapsedRealtime() > deadline) {
                                stop.set(true);
                            }
                        }, stop);
                // Conditions are rechecked after the download, because it may have taken a long
                // time.
                if (stop.get() || !enabled(context) || !FleetManager.prefetch(context)
                        || !FleetManager.foreground) break;
                // Validation, journaling and commit all run under ApkCache.LOCK, so code that also
                // takes that lock cannot touch the cached file in between.
                synchronized (ApkCache.LOCK) {
                    ApkCache.validate(context, apk, entry);
                    if ("android".equals(mode)) {
                        // The archive's target SDK feeds the silent-install rule; a parse failure
                        // or refusal skips the entry, since the install would need the user's
                        // confirmation.
                        PackageInfo parsed = context.getPackageManager()
                                .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
                        if (parsed == null || !nativeAllowed(context,
                                parsed.applicationInfo.targetSdkVersion, entry.packageName)) {
                            note(context, entry.label + ": requer confirmação do Android.");
                            continue;
                        }
                    }
                    // A fresh token ties the later broadcast and self-recovery to this one
                    // attempt.
                    JSONObject started = new JSONObject().put("phase", "started")
                            .put("sha256", entry.sha256).put("signer", entry.signer)
                            .put("version", entry.versionCode)
                            .put("before", ApkCache.version(installed))
                            .put("mode", mode).put("startedAt", System.currentTimeMillis())
                            .put("token", UUID.randomUUID().toString());
                    if (context.getPackageName().equals(entry.packageName)) {
                        // The extra identity fields let recoverSelf tell an in-place update from a
                        // reinstall, and resumeHome records whether the app was in front.
                        started.put("self", true)
                                .put("uid", installed.applicationInfo.uid)
                                .put("firstInstall", installed.firstInstallTime)
                                .put("resumeHome", FleetManager.foreground);
                    }
                    // Written before the commit, so if the process dies the "started" phase makes
                    // later passes skip this package.
                    put(context, entry.packageName, started);
                    commit(context, apk, entry, started);
                }
                // At most one install is committed per pass.
                break;
                } catch (Exception ignored) {
                    // The entry's failure is noted and the next entry is tried.
                    note(context, entry.label + ": atualização não iniciada; dados preservados.");
                }
            }
        } catch (OverlappingFileLockException alreadyLocked) {
            // Another pass in this process holds the lock.
        } catch (Exception ignored) {
            // Failures outside the per-entry handler, such as lock or catalog errors, end the pass
            // with a general note.
            note(context, "Atualização automática aguardando conferência.");
        } finally {
            // Always released, including after an early return once the claim was taken.
            BUSY.set(false);
        }
    }

    private static void commit(Context context, File apk, Catalog.Entry entry, JSONObject started)
            throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // -1 marks that no session exists yet, so the error path has nothing to abandon.
        int sessionId = -1;
        try {
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(entry.packageName);
            params.setSize(apk.length());
            // From API 31 the session asks for no user action; if the system still needs
            // confirmation, result sees STATUS_PENDING_USER_ACTION.
            if (Build.VERSION.SDK_INT >= 31) {
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            sessionId = installer.createSession(params);
            started.put("session", sessionId);
            put(context, entry.packageName, started); // recorded before any bytes are written
            try (PackageInstaller.Session session = installer.openSession(sessionId);
                 InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                // Copies in 64 KiB blocks; fsync makes the bytes durable in the session before
                // commit.
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                session.fsync(out);
            }
            // Using the session id as request code keeps attempts' pending intents apart.
            // FLAG_MUTABLE on API 31 and later lets the installer add the status extras, and the
            // pkg and token extras let result match the record.
            PendingIntent result = PendingIntent.getBroadcast(context, sessionId,
                    new Intent(context, AutomaticUpdateReceiver.class)
                            .setAction(context.getPackageName() + ".AUTOMATIC_UPDATE")
                            .putExtra("pkg", entry.packageName)
                            .putExtra("token", started.getString("token")),
                    Build.VERSION.SDK_INT >= 31
                            ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            // Self-recovery measures the time since this commit request.
            started.put("commitRequestedAt", System.currentTimeMillis());
            put(context, entry.packageName, started);
            // The session is reopened only to commit it.
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                session.commit(result.getIntentSender());
            }
            note(context, entry.label + ": instalação em conferência.");
        } catch (Exception error) {
            // Any failure marks the attempt uncertain, which blocks automatic retry, abandons a
            // created session, and rethrows so tick notes it.
            started.put("phase", "uncertain");
            put(context, entry.packageName, started);
            if (sessionId >= 0) try { installer.abandonSession(sessionId); } catch (Exception ignored) { }
            throw error;
        }
    }

    public static void result(Context context, Intent intent) {
        // Serialized with the other journal writers, because the read, update and write must not
        // interleave.
        synchronized (JOURNAL) {
            try {
                String packageName = intent.getStringExtra("pkg");
                if (packageName == null) return;
                JSONObject record = get(context, packageName);
                if (record == null || !record.optString("token")
                        .equals(intent.getStringExtra("token"))) return;
                // Different defaults, -1 and -2, keep a record without a session from matching an
                // intent without the extra.
                if (record.optInt("session", -1)
                        != intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2)) return;
                // A missing status is treated as failure.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                record.put("nativeStatus", status);
                // Confirmation needed: the session is abandoned and the phase stops automatic
                // retries, and for the launcher itself it also stops selfAutomatic.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    record.put("phase", "confirmation");
                    try { context.getPackageManager().getPackageInstaller()
                            .abandonSession(record.getInt("session")); } catch (Exception ignored) { }
                    note(context, "Este aplicativo exige confirmação no Android; use Verificar atualização no ícone.");
                } else if (status == PackageInstaller.STATUS_SUCCESS
                        && completed(context, packageName, record)) {
                    record.put("phase", "done");
                    note(context, "Atualização automática confirmada.");
                } else {
                    record.put("phase", "failed");
                    note(context, "Atualização não confirmada; dados preservados. Confira o aplicativo.");
                }
                // The outcome and native status are saved under the same lock that read the
                // record.
                put(context, packageName, record);
            } catch (Exception ignored) {
                note(context, "Resultado de atualização exige conferência.");
            }
        }
    }
}
