/*
 * Robolectric tests of the preparation rules, all read from the bundled prep/policy.json asset
 * through bundled(). They check which firmware profile identify picks, which packages permitted
 * lets the code touch, which catalog apps apps selects, how PrepShell quotes and reports commands,
 * how PrepFiles checks a payload's hash and host, and how PrepAudit.verify judges a saved session.
 * Several tests edit a copy of the policy JSON to force a single refusal and assert its exact
 * message.
 */
package br.com.tv123.launcher;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PrepPolicy's identify, permitted and apps rules, PrepShell, PrepFiles and PrepAudit's verdicts. */
@RunWith(RobolectricTestRunner.class)
public class PrepRulesTest {
    /**
     * With hardware rk30board, device rk322x_box and SDK 25, this fingerprint identifies profile
     * RK3229_MXQ_20180806.
     */
    private static final String MXQ = "Android/rk322x_box/rk322x_box:7.1.2/NHG47K/akrd-508061740:userdebug/test-keys";

    /**
     * Reads the asset again on each call, so a test can change its copy of the JSON without
     * affecting the others.
     */
    private static String bundled() throws Exception {
        try (InputStream input = Device.context().getAssets().open("prep/policy.json")) { return Transfer.readText(input); }
    }

    @Test
    public void identifyNeedsAllFourValuesAndOneMatch() throws Exception {
        PrepPolicy policy = new PrepPolicy(bundled());
        assertEquals("RK3229_MXQ_20180806", PrepPolicy.id(policy.identify("rk30board", "rk322x_box", 25, MXQ)));
        // Changing one of the four values, such as SDK 24 or another hardware name, makes identify
        // return null.
        assertNull(policy.identify("rk30board", "rk322x_box", 24, MXQ));
        assertNull(policy.identify("sun8iw7p1", "rk322x_box", 25, MXQ));
        JSONObject twice = new JSONObject(bundled());
        // Profile 2 is the one that matches here, so appending a copy of it makes two profiles
        // match. identify then throws "Firmware ambíguo." and does not pick one of them.
        twice.getJSONArray("profiles").put(twice.getJSONArray("profiles").getJSONObject(2));
        try { new PrepPolicy(twice.toString()).identify("rk30board", "rk322x_box", 25, MXQ); fail(); }
        catch (Exception expected) { assertEquals("Firmware ambíguo.", expected.getMessage()); }
        // Replacing the text 5.5.2 makes the constructor refuse the whole policy. The same version
        // appears in the payload message further down.
        try { new PrepPolicy(bundled().replace("5.5.2", "5.5.3")); fail(); }
        catch (Exception expected) { assertEquals("Base de preparação incompatível.", expected.getMessage()); }
    }

    @Test
    public void permittedRefusesEachUnsafeCase() throws Exception {
        PrepPolicy policy = new PrepPolicy(bundled());
        JSONObject mxq = policy.identify("rk30board", "rk322x_box", 25, MXQ);
        JSONObject fa = policy.source.getJSONArray("profiles").getJSONObject(1);
        String oem = "android.rockchip.update.service", consumer = "com.android.launcher3";
        // This baseline call passes. Each refused case below changes one argument from it: the
        // profile, the package, the fourth or fifth argument, the uid (1000 and 100000 fail, 10001
        // passes), the count from 1 to 0, or the last flag.
        assertTrue(policy.permitted(mxq, oem, true, false, false, 10001, 1, false));
        assertTrue(policy.permitted(mxq, consumer, false, false, false, 10001, 1, false));
        // Whether launcher3 passes with the third argument true depends on the profile: MXQ
        // refuses it and profile 1 allows it.
        assertFalse(policy.permitted(mxq, consumer, true, false, false, 10001, 1, false));
        assertTrue(policy.permitted(fa, consumer, true, false, false, 10001, 1, false));
        assertFalse(policy.permitted(null, oem, true, false, false, 10001, 1, false));
        assertFalse(policy.permitted(mxq, "com.android.settings", true, false, false, 10001, 1, false));
        assertFalse(policy.permitted(mxq, oem, true, true, false, 10001, 1, false));
        assertFalse(policy.permitted(mxq, oem, true, false, true, 10001, 1, false));
        assertFalse(policy.permitted(mxq, oem, true, false, false, 1000, 1, false));
        assertFalse(policy.permitted(mxq, oem, true, false, false, 100000, 1, false));
        assertFalse(policy.permitted(mxq, oem, true, false, false, 10001, 0, false));
        assertFalse(policy.permitted(mxq, oem, true, false, false, 10001, 1, true));
        assertFalse(policy.permitted(mxq, "com.other.app", true, false, false, 10001, 1, false));
        // The optional ninth argument lets a package outside the profile's lists pass, but
        // com.google.android.tts is still refused.
        assertTrue(policy.permitted(mxq, "com.other.app", false, false, false, 10001, 1, false, true));
        assertFalse(policy.permitted(mxq, "com.google.android.tts", false, false, false, 10001, 1, false, true));
        // A malformed name such as "app" makes permitted throw instead of returning false.
        try { policy.permitted(mxq, "app", true, false, false, 10001, 1, false); fail(); }
        catch (Exception expected) { assertEquals("Pacote inválido.", expected.getMessage()); }
    }

    @Test
    public void appsFollowTheProfileAndTheAutomaticUpdates() throws Exception {
        PrepPolicy policy = new PrepPolicy(bundled());
        StringBuilder apps = new StringBuilder();
        // Four entries get an enabled release with APK, digest, certificate, version 2 and minSdk
        // 21. com.bin.fandez gets none of these and is placed in the bottom row.
        String[][] entries = {{"com.uplay.android.one", "true"}, {"com.aurapro.tv", "true"}, {"com.nathnetwork.fastplay", "true"},
                {"br.com.tv123.launcher", "true"}, {"com.bin.fandez", "false"}};
        for (String[] entry : entries) {
            apps.append(apps.length() == 0 ? "" : ",").append("{\"id\":\"").append(entry[0]).append("\",\"label\":\"x\",\"packageName\":\"")
                    .append(entry[0]).append("\"").append(entry[1].equals("true") ? ",\"enabled\":true,\"apkUrl\":\"https://d.example/a.apk\",\"sha256\":\""
                    + "ab".repeat(32) + "\",\"signingCertificateSha256\":\"" + "ab".repeat(32) + "\",\"versionCode\":2,\"minSdk\":21" : "").append("}");
        }
        Catalog catalog = Catalog.parse("{\"schemaVersion\":1,\"presentation\":{\"bottomRow\":[\"com.bin.fandez\"]},\"apps\":[" + apps + "]}");
        JSONObject mxq = policy.identify("rk30board", "rk322x_box", 25, MXQ);
        // Profile 4 of the bundled policy serves as a second profile, and its result leaves
        // fastplay out.
        JSONObject dated = policy.source.getJSONArray("profiles").getJSONObject(4);
        // With automatic updates off, only Uniplay is chosen. With them on, aurapro and fastplay
        // join for MXQ, and a null profile gives the same list as MXQ. In all four cases the
        // launcher's own package and the app without a release are left out.
        assertEquals("[com.uplay.android.one]", names(policy, mxq, catalog, false));
        assertEquals("[com.uplay.android.one, com.aurapro.tv, com.nathnetwork.fastplay]", names(policy, mxq, catalog, true));
        assertEquals("[com.uplay.android.one, com.aurapro.tv]", names(policy, dated, catalog, true));
        assertEquals("[com.uplay.android.one, com.aurapro.tv, com.nathnetwork.fastplay]", names(policy, null, catalog, true));
    }

    /**
     * Joins the package names of the selected entries in order, for example
     * "[com.uplay.android.one]".
     */
    private static String names(PrepPolicy policy, JSONObject profile, Catalog catalog, boolean updated) {
        return policy.apps(profile, catalog, updated).stream().map(entry -> entry.packageName).toList().toString();
    }

    @Test
    public void shellQuotesAndReportsARefusedCommand() throws Exception {
        // quote wraps the argument in single quotes and writes an inner quote as '\'' so the shell
        // joins the pieces back together. A NUL character can't go into a shell argument, so it is
        // refused.
        assertEquals("'it'\\''s'", PrepShell.quote("it's"));
        try { PrepShell.quote("a\0b"); fail(); } catch (Exception expected) { assertEquals("Argumento inválido.", expected.getMessage()); }
        PrepShell shell = new PrepShell();
        // run returns the command's standard output. When a command fails, its output becomes the
        // exception message, and with no output the generic refusal message is used.
        assertEquals("x y\n", shell.run("printf '%s\\n' " + PrepShell.quote("x y"), 10));
        try { shell.run("echo recusado; exit 3", 10); fail(); } catch (Exception expected) { assertEquals("recusado\n", expected.getMessage()); }
        try { shell.run("exit 4", 10); fail(); } catch (Exception expected) { assertEquals("Operação recusada pelo Android.", expected.getMessage()); }
        // authorize succeeds in this environment, and the shell then reports su as its mode.
        assertTrue(shell.authorize());
        assertEquals("su", shell.mode());
    }

    @Test
    public void payloadIsCheckedAgainstThePolicy() throws Exception {
        PrepPolicy policy = new PrepPolicy(bundled());
        // get fetches the payload named in the policy's files section and ignores the progress
        // callback here. The returned file's hash must equal the policy's sha256.
        File payload = new PrepFiles(Device.context(), policy).get("prephelper.jar", (done, total) -> { });
        assertEquals(policy.source.getJSONObject("files").getJSONObject("prephelper.jar").getString("sha256"), PrepFiles.hash(payload));
        JSONObject changed = new JSONObject(bundled());
        // Changing only the expected sha256 makes get refuse the fetched payload, and the message
        // names the policy base version.
        changed.getJSONObject("files").getJSONObject("prephelper.jar").put("sha256", "00".repeat(32));
        try { new PrepFiles(Device.context(), new PrepPolicy(changed.toString())).get("prephelper.jar", (done, total) -> { }); fail(); }
        catch (Exception expected) { assertEquals("Auxiliar divergente da base 5.5.2.", expected.getMessage()); }
        // An entry whose url is on another host is refused with the hosting message, even though
        // it carries a sha256 and a byte size.
        changed.getJSONObject("files").put("outside.jar", new JSONObject().put("url", "https://outro.example/x.jar").put("sha256", "00".repeat(32)).put("bytes", 1));
        try { new PrepFiles(Device.context(), new PrepPolicy(changed.toString())).get("outside.jar", (done, total) -> { }); fail(); }
        catch (Exception expected) { assertEquals("Auxiliar fora da hospedagem Exemplo.", expected.getMessage()); }
    }

    @Test
    public void auditChecksFinishedSessionsOfThisBuildOnly() throws Exception {
        Device.install("com.aurapro.tv", 7);
        File file = new File(Device.context().getFilesDir(), "prep-session.json");
        // Expected verdicts: a passes because version 7 is installed, b fails because it wants 8,
        // and c passes with com.removed.app absent. d, preserved by the policy, gets no check, e
        // passes, and f, a failed step, is not checked.
        JSONArray steps = new JSONArray()
                .put(new JSONObject().put("name", "a").put("kind", "app").put("status", "done").put("app", new JSONObject().put("packageName", "com.aurapro.tv").put("versionCode", 7)))
                .put(new JSONObject().put("name", "b").put("kind", "app").put("status", "done").put("app", new JSONObject().put("packageName", "com.aurapro.tv").put("versionCode", 8)))
                .put(new JSONObject().put("name", "c").put("kind", "clean").put("status", "done").put("package", "com.removed.app").put("result", "Desativado"))
                .put(new JSONObject().put("name", "d").put("kind", "clean").put("status", "done").put("package", "com.aurapro.tv").put("result", "Preservado pela política"))
                .put(new JSONObject().put("name", "e").put("kind", "home").put("status", "done"))
                .put(new JSONObject().put("name", "f").put("kind", "app").put("status", "failed"));
        JSONObject session = new JSONObject().put("finished", true).put("fingerprint", Build.FINGERPRINT).put("steps", steps);
        Files.write(file.toPath(), session.toString().getBytes(StandardCharsets.UTF_8));
        PrepAudit.verify(Device.context());
        JSONObject audit = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONObject("lastValidation");
        assertEquals("[{\"name\":\"a\",\"passed\":true},{\"name\":\"b\",\"passed\":false},{\"name\":\"c\",\"passed\":true},{\"name\":\"e\",\"passed\":true}]",
                audit.getJSONArray("checks").toString());
        // A single failing check makes the overall verdict false.
        assertFalse(audit.getBoolean("passed"));

        // A fingerprint other than Build.FINGERPRINT makes verify ignore the session, so no
        // lastValidation is written.
        session.put("fingerprint", "outro/build");
        Files.write(file.toPath(), session.toString().getBytes(StandardCharsets.UTF_8));
        PrepAudit.verify(Device.context());
        assertFalse(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).has("lastValidation"));
        // A HOME activity still resolves after the audit.
        assertNotNull(Device.context().getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0));
    }
}
