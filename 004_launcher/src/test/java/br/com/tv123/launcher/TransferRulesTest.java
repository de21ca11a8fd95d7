/*
 * Checks Transfer's network rules and Origins' list of mirrors. Each refusal is matched by its
 * exact exception message through refused(). The catalog paths cover a good fetch, a redirect
 * loop, a redirect to a disallowed address and a 404. The download paths cover the size caps, a
 * digest mismatch and cancellation. Origins is checked for normalising, ordering, URL rewriting
 * and rejection of bad lists.
 */
package br.com.tv123.launcher;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Transfer's redirects, caps and digest check against the stand-in, and Origins' list. */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {
    /**
     * fail() throws an AssertionError, which is an Error rather than an Exception, so it escapes
     * the catch. Any caught exception must carry exactly the expected message.
     */
    private static void refused(String message, ThrowingRunnable work) {
        try { work.run(); fail(message); } catch (Exception expected) { assertEquals(message, expected.getMessage()); }
    }

    /**
     * Lets the lambdas throw checked exceptions, which Runnable does not allow.
     */
    interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void redirectsAreFollowedOnlyToHttpsAndAtMostFiveTimes() throws Exception {
        assertTrue(Catalog.parse(Transfer.catalog("https://catalog.example/launcher/loja.json")).presentationConfigured);
        refused("Muitos redirecionamentos.", () -> Transfer.catalog("https://catalog.example/launcher/ciclo.json"));
        refused("Informe um endereço HTTPS válido, sem usuário ou fragmento.", () -> Transfer.catalog("https://catalog.example/launcher/inseguro.json"));
        refused("Servidor respondeu HTTP 404.", () -> Transfer.catalog("https://catalog.example/launcher/nada.json"));
    }

    @Test
    public void capsAndDigestAreChecked() throws Exception {
        // The catalog cap is 1 MB. Media has its own cap, so an oversized image fails before any
        // digest check.
        refused("Catálogo maior que 1 MB.", () -> Transfer.catalog("https://downloads.example/launcher/grande.json"));
        File output = new File(Device.context().getCacheDir(), "imagem.png");
        refused("Arquivo maior que o limite permitido.", () -> Transfer.media("https://downloads.example/launcher/media/grande.png", output, "00".repeat(32)));
        refused("O arquivo não passou na conferência SHA256.", () -> Transfer.apk("https://downloads.example/launcher/apps/uniplay-2.apk", output, "00".repeat(32),
                (done, total) -> { }, new AtomicBoolean()));
        // After the failed digest check, no output file is left behind.
        assertFalse(output.exists());
        // The cancel flag is already set before the call, so the download stops with "Download
        // cancelado.".
        refused("Download cancelado.", () -> Transfer.apk("https://downloads.example/launcher/apps/uniplay-2.apk", output, "00".repeat(32),
                (done, total) -> { }, new AtomicBoolean(true)));
    }

    @Test
    public void originsListSaveAndCandidates() throws Exception {
        // With nothing saved, only PRIMARY is listed.
        assertEquals(java.util.List.of(Origins.PRIMARY), Origins.list(Device.context()));
        Origins.save(Device.context(), new JSONArray().put("https://espelho.example/launcher//").put(Origins.PRIMARY + "/"));
        // Saved entries lose their trailing slashes, the duplicate of PRIMARY is dropped, and
        // PRIMARY stays first.
        assertEquals(java.util.List.of(Origins.PRIMARY, "https://espelho.example/launcher"), Origins.list(Device.context()));
        // A URL under PRIMARY is rewritten onto each origin in list order. A URL outside every
        // origin comes back alone.
        assertEquals(java.util.List.of(Origins.PRIMARY + "/apps/a.apk", "https://espelho.example/launcher/apps/a.apk"),
                Origins.candidates(Device.context(), Origins.PRIMARY + "/apps/a.apk"));
        assertEquals(java.util.List.of("https://outro.example/a.apk"), Origins.candidates(Device.context(), "https://outro.example/a.apk"));
        // A query string makes an origin invalid, and six origins exceed the limit of five.
        // Neither failed save changes the stored two-entry list.
        refused("Origem inválida.", () -> Origins.save(Device.context(), new JSONArray().put("https://espelho.example/x?y=1")));
        refused("Máximo de cinco origens.", () -> Origins.save(Device.context(), new JSONArray("[\"https://a.example\",\"https://b.example\","
                + "\"https://c.example\",\"https://d.example\",\"https://e.example\",\"https://f.example\"]")));
        assertEquals(2, Origins.list(Device.context()).size());
        assertTrue(Catalog.parse(Origins.catalog(Device.context())).presentationConfigured);
    }
}
