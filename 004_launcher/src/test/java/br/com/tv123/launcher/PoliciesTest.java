/*
 * Plain JUnit tests, with no Robolectric runner, of ReleasePolicy's address, digest, package-name,
 * hex and archive checks, and of LauncherUpdate.available. Each refusal goes through refused(),
 * which requires an IllegalArgumentException carrying the exact message.
 */
package br.com.tv123.launcher;

import static org.junit.Assert.*;

import org.junit.Test;

/** ReleasePolicy's checks and LauncherUpdate.available. */
public class PoliciesTest {
    /**
     * Two 64-character lowercase hex strings, the length of a SHA-256 digest in hex. They serve as
     * distinct file hashes and certificate digests.
     */
    private static final String A = "aa".repeat(32), B = "bb".repeat(32);

    /**
     * If the check returns normally, fail throws an AssertionError, which the catch does not take,
     * so the test fails. Any other exception type escapes as well.
     */
    private static void refused(Runnable check, String message) {
        try { check.run(); fail(message); } catch (IllegalArgumentException expected) { assertEquals(message, expected.getMessage()); }
    }

    @Test
    public void releasePolicyNormalisesAndRefuses() {
        // A valid address comes back unchanged, including its percent escape. Each bad one, and
        // null, gets the same message.
        assertEquals("https://catalog.example/a%20b", ReleasePolicy.https("https://catalog.example/a%20b"));
        for (String bad : new String[] {"http://catalog.example/", "https://user@catalog.example/", "https://catalog.example/#x", "https:///x", null}) {
            refused(() -> ReleasePolicy.https(bad), "Informe um endereço HTTPS válido, sem usuário ou fragmento.");
        }
        // Thirty-one "AA:" groups plus "AA" make 32 colon-separated uppercase bytes, which digest
        // returns as A: 64 lowercase hex characters with no colons. A 2-character input is
        // refused.
        assertEquals(A, ReleasePolicy.digest("AA:".repeat(31) + "AA:AA".substring(0, 2)));
        refused(() -> ReleasePolicy.digest("aa"), "A versão precisa de SHA256 e certificado válidos.");
        refused(() -> ReleasePolicy.packageName("com.1x"), "Pacote de aplicativo inválido.");
        // Bytes are written as unsigned two-digit hex: 0 becomes 00, -1 becomes ff and 127 becomes
        // 7f.
        assertEquals("00ff7f", ReleasePolicy.hex(new byte[] {0, -1, 127}));
    }

    @Test
    public void archiveChecksPackageVersionAndSigners() {
        // The arguments come in catalog/archive pairs, followed by the installed version and
        // signer. The two accepted calls show that signer digests match regardless of case, and
        // that installed version 0 with a null signer passes.
        ReleasePolicy.archive("com.a.b", "com.a.b", 5, 5, A, A.toUpperCase(), 4, A);
        ReleasePolicy.archive("com.a.b", "com.a.b", 5, 5, A, A, 0, null);
        refused(() -> ReleasePolicy.archive("com.a.b", "com.a.c", 5, 5, A, A, 0, null), "O APK pertence a outro aplicativo.");
        refused(() -> ReleasePolicy.archive("com.a.b", "com.a.b", 5, 6, A, A, 0, null), "A versão do APK não corresponde ao catálogo.");
        refused(() -> ReleasePolicy.archive("com.a.b", "com.a.b", 5, 5, A, B, 0, null), "Assinatura diferente da publicada no catálogo.");
        // Refused with installed version 5 against an archive version of 5, because an equal
        // version counts as not newer. The next call is refused because the installed signer B
        // differs from A.
        refused(() -> ReleasePolicy.archive("com.a.b", "com.a.b", 5, 5, A, A, 5, A), "A versão instalada já é igual ou mais recente.");
        refused(() -> ReleasePolicy.archive("com.a.b", "com.a.b", 5, 5, A, A, 4, B), "Este APK não atualiza o app instalado. Os dados foram preservados.");
    }

    @Test
    public void launcherUpdateNeedsANewerCompatibleReleaseFromTheSameSigner() throws Exception {
        Catalog catalog = Catalog.parse("{\"schemaVersion\":1,\"apps\":["
                + "{\"id\":\"old\",\"label\":\"TV123\",\"packageName\":\"br.com.tv123.launcher\",\"enabled\":true,\"apkUrl\":\"https://d.example/1.apk\","
                + "\"sha256\":\"" + A + "\",\"signingCertificateSha256\":\"" + B + "\",\"versionCode\":9,\"minSdk\":30,\"abis\":[\"x86\"]},"
                + "{\"id\":\"aura\",\"label\":\"Aura\",\"packageName\":\"com.aurapro.tv\"}]}");
        String[] arm = {"arm64-v8a", "armeabi-v7a"}, x86 = {"x86"};
        // Only the first entry qualifies: the launcher package at version 9, minSdk 30, x86 and
        // certificate B. Each null case changes one input: installed version 9, signer A, SDK 29,
        // only ARM ABIs, installed version 0, or a null catalog.
        assertSame(catalog.apps.get(0), LauncherUpdate.available(catalog, "br.com.tv123.launcher", 8, B, 30, x86));
        assertNull(LauncherUpdate.available(catalog, "br.com.tv123.launcher", 9, B, 30, x86));
        assertNull(LauncherUpdate.available(catalog, "br.com.tv123.launcher", 8, A, 30, x86));
        assertNull(LauncherUpdate.available(catalog, "br.com.tv123.launcher", 8, B, 29, x86));
        assertNull(LauncherUpdate.available(catalog, "br.com.tv123.launcher", 8, B, 30, arm));
        assertNull(LauncherUpdate.available(catalog, "br.com.tv123.launcher", 0, B, 30, x86));
        assertNull(LauncherUpdate.available(null, "br.com.tv123.launcher", 8, B, 30, x86));
    }
}
