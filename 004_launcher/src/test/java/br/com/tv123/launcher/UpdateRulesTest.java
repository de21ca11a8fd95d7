/*
 * Checks rules that decide what to download and install. ApkCache decides which catalog releases
 * are still needed, what its releases folder reports and what cleanup deletes. FleetManager's
 * cached catalog switches banners when a notice ends. The pure policy methods for automatic
 * updates, self setup and self update are fed boolean and number inputs. catalog() builds a shared
 * four-app catalog whose released entries reuse one APK URL and the signing certificate A.
 */
package br.com.tv123.launcher;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApkCache's needed, cleanup and status; FleetManager's notice expiry; the update policies. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /**
     * Two 64-character hex strings, used as file digests and as certificate digests.
     */
    private static final String A = "aa".repeat(32), B = "bb".repeat(32);

    /**
     * Four apps: aura and fantasma with releases at versionCode 3, Button3 limited to the mips
     * ABI, and Button4 with no release fields. fantasma also lists an alternative package.
     */
    private static Catalog catalog() throws Exception {
        String release = ",\"enabled\":true,\"apkUrl\":\"https://d.example/a.apk\",\"signingCertificateSha256\":\"" + A + "\",\"minSdk\":21";
        return Catalog.parse("{\"schemaVersion\":1,\"apps\":["
                + "{\"id\":\"aura\",\"label\":\"Aura\",\"packageName\":\"com.aurapro.tv\",\"sha256\":\"" + A + "\",\"versionCode\":3" + release + "},"
                + "{\"id\":\"fantasma\",\"label\":\"Fantasma\",\"packageName\":\"com.bin.fandez\",\"alternativePackages\":[\"com.bin.fandez2\"],\"sha256\":\"" + B + "\",\"versionCode\":3" + release + "},"
                + "{\"id\":\"Button3\",\"label\":\"Uniplay\",\"packageName\":\"com.uplay.android.one\",\"sha256\":\"" + "cc".repeat(32) + "\",\"versionCode\":3,\"abis\":[\"mips\"]" + release + "},"
                + "{\"id\":\"Button4\",\"label\":\"Aptoide\",\"packageName\":\"cm.aptoidetv.pt\"}]}");
    }

    @Test
    public void apkCacheKeepsOnlyWhatIsStillNeeded() throws Exception {
        Context context = Device.context();
        Catalog catalog = catalog();
        // Version 2 of aura is installed, below the catalog's 3, so its release is needed.
        // fantasma is not installed, so it is needed too. Button3's ABI and Button4's lack of a
        // release make both unneeded.
        Device.install("com.aurapro.tv", 2);
        assertTrue(ApkCache.needed(context, catalog.find("aura")));
        assertTrue(ApkCache.needed(context, catalog.find("fantasma")));
        assertFalse(ApkCache.needed(context, catalog.find("Button3")));
        assertFalse(ApkCache.needed(context, catalog.find("Button4")));
        // Installing fantasma's alternative package, even at version 1, makes its release
        // unneeded.
        Device.install("com.bin.fandez2", 1);
        assertFalse(ApkCache.needed(context, catalog.find("fantasma")));

        File releases = new File(context.getFilesDir(), "releases");
        assertTrue(releases.mkdirs());
        File kept = ApkCache.file(context, catalog.find("aura")), dropped = ApkCache.file(context, catalog.find("fantasma"));
        // Partial downloads are named "release-<sha256>.apk.part" inside the releases folder.
        File freshPart = new File(releases, "release-" + A + ".apk.part"), oldPart = new File(releases, "release-" + B + ".apk.part");
        File other = new File(releases, "notas.txt");
        for (File file : new File[] {kept, dropped, freshPart, oldPart, other}) Files.write(file.toPath(), new byte[] {1});
        // Ages oldPart to 25 hours, while freshPart keeps the current time.
        assertTrue(oldPart.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        context.getSharedPreferences("fleet", Context.MODE_PRIVATE).edit().putString("downloadError", "Aura: falhou").commit();
        // "ready" counts one finished file, and "error" echoes the downloadError saved in the
        // "fleet" preferences.
        assertEquals("{\"ready\":1,\"pending\":1,\"error\":\"Aura: falhou\"}", ApkCache.status(context, catalog).toString());
        // Counts every file in the folder: five files of one byte each.
        assertEquals(5, ApkCache.bytes(context));
        ApkCache.cleanup(context, catalog);
        assertTrue(kept.isFile() && freshPart.isFile() && other.isFile());
        // Cleanup keeps the needed release, the fresh part and unrelated files. It deletes the
        // release no longer needed and the 25-hour-old part.
        assertFalse(dropped.exists() || oldPart.exists());
    }

    @Test
    public void anExpiredNoticeWithABannerFallsBackToTheFleetsBanners() throws Exception {
        Context context = Device.context();
        String banner = "{\"url\":\"https://d.example/b.png\",\"sha256\":\"" + A + "\"}";
        JSONObject catalog = new JSONObject("{\"schemaVersion\":1,\"revision\":\"r1\",\"apps\":[{\"id\":\"aura\",\"label\":\"Aura\",\"packageName\":\"com.aurapro.tv\"}],"
                + "\"presentation\":{\"banners\":[" + banner.replace(A, B) + "]}}");
        // The notice's end is in epoch seconds, one hour ahead here.
        JSONObject notice = new JSONObject().put("id", "n").put("banner", true).put("end", System.currentTimeMillis() / 1000 + 3600);
        catalog.put("_fleet", new JSONObject().put("notice", notice).put("fallbackBanners", new JSONArray().put(new JSONObject(banner))));
        File managed = new File(context.getFilesDir(), "managed-catalog.json");
        Files.write(managed.toPath(), catalog.toString().getBytes(StandardCharsets.UTF_8));
        // While the notice runs, the catalog's own banner (B) is shown.
        assertEquals(B, FleetManager.cached(context).presentation.banners.get(0).sha256);
        // Once the end is one second past, the fleet's fallback banner (A) is used, and the cached
        // text's revision gains "-expired".
        notice.put("end", System.currentTimeMillis() / 1000 - 1);
        Files.write(managed.toPath(), catalog.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(A, FleetManager.cached(context).presentation.banners.get(0).sha256);
        assertEquals("r1-expired", new JSONObject(FleetManager.cachedText(context)).getString("revision"));
    }

    @Test
    public void automaticUpdatePolicyRules() {
        // Traced values: 30 gives 29, 34 gives 31, 37 gives 35.
        assertEquals(29, AutomaticUpdatePolicy.minimumTarget(30));
        assertEquals(31, AutomaticUpdatePolicy.minimumTarget(34));
        assertEquals(35, AutomaticUpdatePolicy.minimumTarget(37));
        assertTrue(AutomaticUpdatePolicy.nativeEligible(34, 31, true, false));
        assertFalse(AutomaticUpdatePolicy.nativeEligible(34, 30, true, true));
        assertFalse(AutomaticUpdatePolicy.nativeEligible(30, 35, true, true));
        assertFalse(AutomaticUpdatePolicy.nativeEligible(34, 34, false, false));
        // The candidate is true only when the installed version 2 is above 0 and below 3, both
        // leading flags are true and the last flag is false. An installed version of 0, an equal
        // version or either flag flipped gives false.
        assertTrue(AutomaticUpdatePolicy.candidate(true, true, 2, 3, false));
        assertFalse(AutomaticUpdatePolicy.candidate(true, true, 0, 3, false));
        assertFalse(AutomaticUpdatePolicy.candidate(true, true, 3, 3, false));
        assertFalse(AutomaticUpdatePolicy.candidate(true, false, 2, 3, false));
        assertFalse(AutomaticUpdatePolicy.candidate(true, true, 2, 3, true));
        // The four unfinished phases block a new attempt; "done" does not.
        for (String phase : new String[] {"started", "uncertain", "confirmation", "failed"}) assertTrue(AutomaticUpdatePolicy.blocked(phase));
        assertFalse(AutomaticUpdatePolicy.blocked("done"));
    }

    @Test
    public void selfSetupPolicyRules() {
        // These calls return "managed", "android" or an empty string when neither mode applies.
        assertEquals("managed", SelfSetupPolicy.mode(21, true, false, false));
        assertEquals("android", SelfSetupPolicy.mode(31, false, true, true));
        assertEquals("", SelfSetupPolicy.mode(30, false, true, true));
        assertEquals("", SelfSetupPolicy.mode(34, false, true, false));
        assertTrue(SelfSetupPolicy.selfEligible(21, 21, true, false, false));
        assertTrue(SelfSetupPolicy.selfEligible(34, 34, false, true, true));
        assertFalse(SelfSetupPolicy.selfEligible(34, 30, false, true, true));
        assertTrue(SelfSetupPolicy.ready(false, true, true));
        assertFalse(SelfSetupPolicy.ready(false, true, false));
        assertTrue(SelfSetupPolicy.shouldOffer(false, true, false));
        assertTrue(SelfSetupPolicy.shouldOffer(true, false, true));
        assertFalse(SelfSetupPolicy.shouldOffer(true, true, true));
    }

    @Test
    public void selfUpdatePolicyRules() throws Exception {
        // The URL embeds version 7 and the first 12 characters of the digest.
        String url = "https://updates.example/launcher/releases/br.com.tv123.launcher-7-" + A.substring(0, 12) + ".apk";
        JSONObject feed = new JSONObject().put("schemaVersion", 1).put("channel", "managed-pilot").put("packageName", "br.com.tv123.launcher")
                .put("enabled", true).put("versionCode", 7).put("versionName", "7.0").put("minSdk", 21).put("sha256", A.toUpperCase())
                .put("signingCertificateSha256", B).put("apkUrl", url);
        Catalog.Entry entry = SelfUpdatePolicy.parse(feed.toString(), "br.com.tv123.launcher", B);
        assertEquals(url, entry.apkUrl);
        // The uppercase digest from the feed comes back lower-cased as A.
        assertEquals(A, entry.sha256);
        // A disabled feed yields null instead of an exception.
        assertNull(SelfUpdatePolicy.parse(new JSONObject(feed.toString()).put("enabled", false).toString(), "br.com.tv123.launcher", B));
        // Each one-field change must throw: another channel, another host, a versionCode that
        // disagrees with the URL's 7, and minSdk 19.
        for (JSONObject bad : new JSONObject[] {new JSONObject(feed.toString()).put("channel", "stable"),
                new JSONObject(feed.toString()).put("apkUrl", url.replace("updates.example", "aurora.example")),
                new JSONObject(feed.toString()).put("versionCode", 8), new JSONObject(feed.toString()).put("minSdk", 19)}) {
            try { SelfUpdatePolicy.parse(bad.toString(), "br.com.tv123.launcher", B); fail(bad.toString()); } catch (Exception expected) { }
        }
        // A certificate that differs from the feed's must be refused.
        try { SelfUpdatePolicy.parse(feed.toString(), "br.com.tv123.launcher", A); fail(); } catch (Exception expected) { }
        assertTrue(SelfUpdatePolicy.exactReplacement(7, 7, true, true, true, true));
        assertFalse(SelfUpdatePolicy.exactReplacement(7, 0, true, true, true, true));
        assertFalse(SelfUpdatePolicy.exactReplacement(7, 7, true, true, false, true));
        // The last argument resumes up to 600_000 inclusive. 600_001 and -1 are refused, and the
        // third flag set refuses even 0.
        assertTrue(SelfUpdatePolicy.resume(true, true, false, 600_000));
        assertFalse(SelfUpdatePolicy.resume(true, true, false, 600_001));
        assertFalse(SelfUpdatePolicy.resume(true, true, false, -1));
        assertFalse(SelfUpdatePolicy.resume(true, true, true, 0));
    }
}
