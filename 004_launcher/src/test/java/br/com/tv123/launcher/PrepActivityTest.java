/*
 * Robolectric tests of PrepActivity, the technician-only device preparation screen. Without the
 * PrepAccess marker it closes at once. With the marker and a build whose hardware, device, SDK and
 * fingerprint match a profile, it runs its steps and writes prep-session.json, which a later
 * MainActivity start audits again. A profile that needs a helper stops at that step. The tests set
 * Build values through ShadowBuild and reflection, install packages through Device, and read the
 * session through session().
 */
package br.com.tv123.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrepActivityTest {
    /**
     * The build fingerprint used both as the ShadowBuild value and as the value expected in the
     * session. With it, the screen names profile RK3229_20210316.
     */
    static final String FINGERPRINT = "Android/rk322x_box/rk322x_box:7.1.2/NHG47K/20210316:userdebug/test-keys";

    /**
     * Rereads prep-session.json on every call, so a wait can poll it. It throws if the file is
     * missing or not valid JSON.
     */
    static JSONObject session() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(Device.context().getFilesDir(), "prep-session.json").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void closesWithoutTheTechnicianMarker() {
        assertTrue(Robolectric.buildActivity(PrepActivity.class).setup().get().isFinishing());
    }

    @Test
    public void preparesAProfiledBoxThroughTheRootShellAndAuditsTheSession() throws Exception {
        assertTrue(PrepAccess.marker(Device.context()).createNewFile());
        ShadowBuild.setHardware("rk30board");
        ShadowBuild.setDevice("rk322x_box");
        ShadowBuild.setFingerprint(FINGERPRINT);
        // SDK_INT is a final field, so it is set through reflection. It is one of the four values,
        // with hardware, device and fingerprint, that profile matching uses.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        Device.install("com.uplay.android.one", 40);
        // The catalog lists Uniplay at version 40, the same version installed above, so the app
        // step records "Já atualizado".
        Files.write(new File(Device.context().getFilesDir(), "catalog.json").toPath(), ("{\"schemaVersion\":1,\"presentation\":{},\"apps\":["
                + "{\"id\":\"Button3\",\"label\":\"Uniplay\",\"packageName\":\"com.uplay.android.one\",\"enabled\":true,"
                + "\"apkUrl\":\"https://downloads.example/launcher/u.apk\",\"sha256\":\"" + "ab".repeat(32) + "\","
                + "\"signingCertificateSha256\":\"" + "cd".repeat(32) + "\",\"versionCode\":40,\"minSdk\":21}]}").getBytes(StandardCharsets.UTF_8));
        // launcher3 is marked as a system package with uid 10050, and its sourceDir points at an
        // existing file. The clean step acts on it and records "Desativado".
        PackageInfo consumer = Device.install("com.android.launcher3", 3);
        consumer.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        consumer.applicationInfo.uid = 10050;
        consumer.applicationInfo.sourceDir = new File(Device.context().getFilesDir(), "catalog.json").getPath();

        PrepActivity activity = Robolectric.buildActivity(PrepActivity.class).setup().get();
        assertTrue(Device.texts(activity.getWindow().getDecorView()).contains("Perfil reconhecido: RK3229_20210316"));
        // After the start button is clicked, a button labelled Preparando is expected and is
        // clicked too, before the test waits for completion.
        Device.button(activity.getWindow().getDecorView(), "Preparar aparelho").performClick();
        Device.button(activity.getWindow().getDecorView(), "Preparando").performClick();
        Device.until(() -> Device.texts(activity.getWindow().getDecorView()).contains("Preparação concluída."));

        JSONObject session = session();
        assertTrue(session.getBoolean("finished"));
        assertEquals(FINGERPRINT, session.getString("fingerprint"));
        JSONArray steps = session.getJSONArray("steps");
        // kinds() also asserts that every step ended with status done.
        assertEquals("[app, clean, home, verify]", kinds(steps));
        assertEquals("Já atualizado", steps.getJSONObject(0).getString("result"));
        assertEquals(40, steps.getJSONObject(0).getJSONObject("app").getLong("versionCode"));
        assertEquals("Desativado", steps.getJSONObject(1).getString("result"));
        // Validation fails right after preparation. The block below disables launcher3 and relies
        // on MainActivity's start to run the audit that then passes.
        assertFalse(session.getJSONObject("lastValidation").getBoolean("passed"));

        // The box disabled the package for real; the next start's audit sees it.
        consumer.applicationInfo.enabled = false;
        // installPackage replaces the package record, so the package manager now reports launcher3
        // as disabled.
        shadowOf(Device.context().getPackageManager()).installPackage(consumer);
        Device.localOnly();
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.until(() -> {
            // The lambda can't throw checked exceptions, so read and JSON errors are rethrown as
            // AssertionError.
            try { return session().getJSONObject("lastValidation").getBoolean("passed"); } catch (Exception e) { throw new AssertionError(e); }
        });
    }

    @Test
    public void aHelperProfileStopsAtTheHelperThatCannotRunHere() throws Exception {
        assertTrue(PrepAccess.marker(Device.context()).createNewFile());
        ShadowBuild.setHardware("rk30board");
        ShadowBuild.setDevice("rk322x_box");
        // With this fingerprint the matched profile needs a helper. Step 1 fails with a message
        // mentioning app_process, and the session stays unfinished.
        ShadowBuild.setFingerprint("Android/rk322x_box/rk322x_box:7.1.2/NHG47K/akrd-508061740:userdebug/test-keys");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        PrepActivity activity = Robolectric.buildActivity(PrepActivity.class).setup().get();
        Device.button(activity.getWindow().getDecorView(), "Preparar aparelho").performClick();
        Device.until(() -> Device.texts(activity.getWindow().getDecorView()).contains("Preparação interrompida"));
        JSONObject session = session();
        assertFalse(session.getBoolean("finished"));
        JSONObject helper = session.getJSONArray("steps").getJSONObject(1);
        assertEquals("helper", helper.getString("kind"));
        assertEquals("failed", helper.getString("status"));
        assertTrue(helper.getString("result"), helper.getString("result").contains("app_process"));
        // The prep-payloads directory still exists after the failure.
        assertTrue(new File(Device.context().getFilesDir(), "prep-payloads").isDirectory());
    }

    /**
     * Builds a list like "[app, clean]" from each step's kind field, and fails on any step whose
     * status isn't done.
     */
    private static String kinds(JSONArray steps) throws Exception {
        StringBuilder kinds = new StringBuilder("[");
        for (int i = 0; i < steps.length(); i++) {
            kinds.append(i == 0 ? "" : ", ").append(steps.getJSONObject(i).getString("kind"));
            assertEquals("done", steps.getJSONObject(i).getString("status"));
        }
        return kinds.append("]").toString();
    }
}
