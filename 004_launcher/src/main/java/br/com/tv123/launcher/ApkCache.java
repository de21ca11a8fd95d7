/*
 * Keeps downloaded release APKs in a "releases" folder under the app's files directory, one file
 * per catalog entry, named by the entry's expected SHA-256. needed decides whether an entry still
 * has to be installed. obtain reuses or downloads the file and checks it through validate before
 * returning it. status, bytes and cleanup report on the folder or prune it. obtain and cleanup
 * both hold LOCK, so a cleanup cannot delete files while a download or rename into the same folder
 * is running.
 */
package br.com.tv123.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class ApkCache {
    /**
     * Shared monitor for every change to the releases folder; callers outside this class can hold
     * it too.
     */
    public static final Object LOCK = new Object();

    /**
     * The path depends only on sha256, so a new expected hash always gives a new file name, and
     * entries with equal hashes share one file.
     */
    public static File file(Context context, Catalog.Entry entry) {
        return new File(new File(context.getFilesDir(), "releases"), "release-" + entry.sha256 + ".apk");
    }

    /**
     * An entry fits when the device API level is at least minSdk and, if the entry lists ABIs, at
     * least one ABI the device supports is among them; an empty list accepts every device.
     */
    public static boolean compatible(Catalog.Entry entry) {
        if (Build.VERSION.SDK_INT < entry.minSdk) return false;
        if (entry.abis.isEmpty()) return true;
        for (String abi : Build.SUPPORTED_ABIS) if (entry.abis.contains(abi)) return true;
        return false;
    }

    /**
     * A missing package gives 0, which callers treat as "not installed"; from API 28 the long
     * version code is read so its high bits are kept.
     */
    public static long version(PackageInfo info) {
        return info == null ? 0L : Build.VERSION.SDK_INT >= 28
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Requests signing certificates as well as legacy signatures so signer can read either; any
     * lookup failure, including a package that is not installed, yields null.
     */
    public static PackageInfo info(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName,
                    (Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : 0)
                            | PackageManager.GET_SIGNATURES);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Disabled or incompatible entries are never needed. An installed package is needed only if
     * its version is below versionCode. When it is absent, any installed alternative package
     * counts as satisfying the entry.
     */
    public static boolean needed(Context context, Catalog.Entry entry) {
        if (!entry.enabled || !compatible(entry)) return false;
        PackageInfo target = info(context, entry.packageName);
        if (target != null) return version(target) < entry.versionCode;
        for (String alternative : entry.alternatives)
            if (info(context, alternative) != null) return false;
        return true;
    }

    /**
     * Uses the current signers on API 28 and later, else the legacy array, and accepts exactly one
     * certificate; the result is the hex SHA-256 of that certificate's bytes.
     */
    public static String signer(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        if (signatures == null || signatures.length != 1) throw new IOException("Assinatura não suportada.");
        return ReleasePolicy.hex(MessageDigest.getInstance("SHA-256")
                .digest(signatures[0].toByteArray()));
    }

    /**
     * The file hash is checked first, so a truncated or different file is rejected before the
     * package manager parses it. ReleasePolicy.archive then compares the archive's package,
     * version and signer with the catalog and with the installed copy, which is passed as version
     * 0 and a null signer when absent.
     */
    public static void validate(Context context, File apk, Catalog.Entry entry) throws Exception {
        if (!PrepFiles.hash(apk).equals(entry.sha256)) throw new IOException("SHA256 divergente.");
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(),
                (Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : 0)
                        | PackageManager.GET_SIGNATURES);
        if (archive == null) throw new IOException("APK inválido.");
        PackageInfo installed = info(context, entry.packageName);
        ReleasePolicy.archive(entry.packageName, archive.packageName, entry.versionCode,
                version(archive), entry.signer, signer(archive), version(installed),
                installed == null ? null : signer(installed));
    }

    /**
     * Same as the full form, with a beforeInstall step that does nothing.
     */
    public static File obtain(Context context, Catalog.Entry entry, Transfer.Progress progress,
                       AtomicBoolean stopped) throws Exception {
        return obtain(context, entry, progress, stopped, () -> { });
    }

    public static File obtain(Context context, Catalog.Entry entry, Transfer.Progress progress,
                       AtomicBoolean stopped, Runnable beforeInstall) throws Exception {
        synchronized (LOCK) {
            File destination = file(context, entry);
            destination.getParentFile().mkdirs();
            // A cached file is validated again on every call, because the installed version or
            // signer may have changed since it was stored; an invalid copy is deleted and
            // downloaded again.
            if (destination.isFile()) {
                beforeInstall.run();
                try { validate(context, destination, entry); return destination; }
                catch (Exception invalid) { destination.delete(); }
            }
            // At least 640 MB must be free before any download starts; during the download the
            // progress callback throws once free space drops below 256 MB.
            if (new StatFs(context.getFilesDir().getPath()).getAvailableBytes() < 640L * 1024L * 1024L)
                throw new IOException("Pouco espaço: mantenha pelo menos 640 MB livres para preparar APKs.");
            // The download lands in a ".part" file and is renamed only after validation, so the
            // final name never holds an unchecked file.
            File temporary = new File(destination.getPath() + ".part");
            Exception last = null;
            // Origins are tried in order; a failure deletes the partial file and moves on to the
            // next origin, unless stopped is set, which ends the loop.
            for (String origin : Origins.candidates(context, entry.apkUrl)) try {
                Transfer.apk(origin, temporary, entry.sha256, (done, total) -> {
                    if (new StatFs(context.getFilesDir().getPath()).getAvailableBytes() < 256L * 1024L * 1024L)
                        throw new IllegalStateException("Espaço livre abaixo de 256 MB.");
                    progress.update(done, total);
                }, stopped);
                beforeInstall.run();
                validate(context, temporary, entry);
                if (!temporary.renameTo(destination)) throw new IOException("Falha ao guardar APK.");
                return destination;
            } catch (Exception error) { last = error; temporary.delete(); if (stopped.get()) break; }
            // Rethrows the error from the last origin tried; with no candidates at all, last stays
            // null and the throw raises a NullPointerException.
            throw last;
        }
    }

    /**
     * pending counts entries still needed and ready counts those among them that already have a
     * cached file; for example, three needed entries with one cached file give ready 1 and pending
     * 3. error is the stored downloadError text, empty when none is stored.
     */
    public static JSONObject status(Context context, Catalog catalog) throws Exception {
        int ready = 0, pending = 0;
        for (Catalog.Entry entry : catalog.apps) if (needed(context, entry)) {
            pending++;
            if (file(context, entry).isFile()) ready++;
        }
        SharedPreferences state = context.getSharedPreferences("fleet", Context.MODE_PRIVATE);
        return new JSONObject().put("ready", ready).put("pending", pending)
                .put("error", state.getString("downloadError", ""));
    }

    /**
     * Sums the sizes of everything in the folder, .part files included; a missing folder gives 0.
     */
    public static long bytes(Context context) {
        File[] files = new File(context.getFilesDir(), "releases").listFiles();
        long total = 0L;
        if (files != null) for (File file : files) total += file.length();
        return total;
    }

    /**
     * Finished files are kept only for entries still needed. .part files and files with a
     * UUID-shaped name are deleted only once unmodified for more than 24 hours (86,400,000 ms).
     * Names matching none of the patterns are left alone.
     */
    public static void cleanup(Context context, Catalog catalog) {
        synchronized (LOCK) {
            Set<String> keep = new HashSet<>();
            for (Catalog.Entry entry : catalog.apps)
                if (entry.enabled && needed(context, entry)) keep.add(file(context, entry).getName());
            File[] files = new File(context.getFilesDir(), "releases").listFiles();
            if (files == null) return;
            long now = System.currentTimeMillis();
            for (File file : files) if ((file.getName().matches("release-[a-f0-9]{64}\\.apk")
                    && !keep.contains(file.getName()))
                    || (file.getName().matches("release-[a-f0-9]{64}\\.apk\\.part")
                    && now - file.lastModified() > 24L * 60L * 60L * 1_000L)
                    || (file.getName().matches("release-[a-f0-9]{8}-[a-f0-9]{4}"
                    + "-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.apk")
                    && now - file.lastModified() > 24L * 60L * 60L * 1_000L)) file.delete();
        }
    }
}
