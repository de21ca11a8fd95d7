/*
 * Rules for the app's own update feed: exactReplacement tells whether the installed build is the
 * one scheduled, resume whether Home may be brought back after it, and parse turns the
 * feed JSON into a catalog entry after checking schema, channel, package, signer and download
 * address.
 */
package br.com.tv123.launcher;

import java.io.IOException;

import org.json.JSONObject;

public final class SelfUpdatePolicy {
    public static final String FEED_URL =
            "https://aurora.example/launcher/automatic-updates/pilot.json";

    private SelfUpdatePolicy() {}

    public static boolean exactReplacement(long installed, long scheduled,
                                           boolean sameSigner, boolean sameHash,
                                           boolean sameUid,
                                           boolean sameFirstInstall) {
        return scheduled > 0 && installed == scheduled && sameSigner
                && sameHash && sameUid && sameFirstInstall;
    }

    public static boolean resume(boolean confirmed, boolean resumeHome,
                                 boolean alreadyClaimed, long ageMillis) {
        // Resuming is allowed only within ten minutes (600,000 ms); a negative age, as from a
        // clock set back, rules it out.
        return confirmed && resumeHome && !alreadyClaimed
                && ageMillis >= 0 && ageMillis <= 10L * 60L * 1_000L;
    }

    public static Catalog.Entry parse(String json, String packageName,
                                      String signer) throws Exception {
        JSONObject object = new JSONObject(json);
        if (object.getInt("schemaVersion") != 1
                || !"managed-pilot".equals(object.getString("channel"))
                || !packageName.equals(object.getString("packageName"))) {
            throw new IOException("Canal de atualização inválido.");
        }
        // A valid but disabled feed yields null rather than an error.
        if (!object.optBoolean("enabled", false)) return null;
        Catalog.Entry entry = new Catalog.Entry();
        entry.id = "tv123-self";
        entry.label = "Aurora";
        entry.packageName = packageName;
        entry.enabled = true;
        entry.versionCode = object.getLong("versionCode");
        entry.versionName = object.getString("versionName");
        entry.minSdk = object.getInt("minSdk");
        entry.sha256 = ReleasePolicy.digest(object.getString("sha256"));
        entry.signer = ReleasePolicy.digest(object.getString("signingCertificateSha256"));
        entry.apkUrl = ReleasePolicy.https(object.getString("apkUrl"));
        // The address must equal one path built from the version code and the first 12 characters
        // of the normalized digest; for version 42 it ends in -42- followed by those characters
        // and .apk.
        String expectedUrl = "https://updates.example/launcher/releases/br.com.tv123.launcher-"
                + entry.versionCode + "-"
                + entry.sha256.substring(0, 12) + ".apk";
        // The signer check compares normalized digests on both sides, so the release must name the
        // same certificate as the signer passed in.
        if (entry.versionCode <= 0 || entry.minSdk < 21
                || entry.versionName.length() > 60
                || !entry.signer.equals(ReleasePolicy.digest(signer))
                || !entry.apkUrl.equals(expectedUrl)) {
            throw new IOException("Release da Aurora incompatível com a instalação.");
        }
        return entry;
    }
}
