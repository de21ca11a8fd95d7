/*
 * Feeds Catalog.parse small JSON catalogs built by app and catalog. It checks the defaults parse
 * fills in, the values it normalizes, and the exact message of each refusal. refused passes
 * whenever parse throws; if a message is given, it must match the exception's message word for
 * word, and a null message accepts any exception.
 */
package br.com.tv123.launcher;

import static org.junit.Assert.*;

import org.junit.Test;

/** Catalog.parse's rules and error paths. */
public class CatalogTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex.
     */
    private static final String HASH = "ab".repeat(32);

    private static String app(String id, String packageName, String extra) {
        // extra is spliced in raw before the closing brace, so a non-empty value must begin with a
        // comma.
        return "{\"id\":\"" + id + "\",\"label\":\"" + id + "\",\"packageName\":\"" + packageName + "\"" + extra + "}";
    }

    private static String catalog(String apps, String presentation) {
        // A null presentation omits the key entirely, which leaves presentationConfigured false
        // and the defaults in place.
        return "{\"schemaVersion\":1,\"apps\":[" + apps + "]" + (presentation == null ? "" : ",\"presentation\":" + presentation) + "}";
    }

    private static void refused(String json, String message) {
        try {
            Catalog.parse(json);
            fail("aceito: " + json);
        } catch (Exception expected) {
            if (message != null) assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void defaultsFillTheScreenFromKnownIds() throws Exception {
        // These three ids are ones the defaults know. The bottom row comes out as aura then
        // fantasma, not in catalog order, and the third app backs the second shortcut after the
        // store action.
        Catalog catalog = Catalog.parse(catalog(app("fantasma", "com.bin.fandez", "") + "," + app("aura", "com.aurapro.tv", "")
                + "," + app("Button_Sup3", "com.netflix.ninja", ""), null));
        assertFalse(catalog.presentationConfigured);
        assertEquals(java.util.List.of("aura", "fantasma"), catalog.presentation.bottomRow);
        assertEquals(2, catalog.presentation.shortcuts.size());
        assertEquals("store", catalog.presentation.shortcuts.get(0).action);
        assertEquals("Button_Sup3", catalog.presentation.shortcuts.get(1).appId);
        assertEquals(3, catalog.presentation.banners.size());
        assertEquals("background-blue.jpg", catalog.presentation.background.asset);
        assertEquals(0xff165084, catalog.presentation.tileColor);
        // background, three banners, two shortcuts; bottom-row apps have no icon of their own
        assertEquals(6, catalog.images().size());
    }

    @Test
    public void enabledAppsNeedTheirWholeRelease() throws Exception {
        // The sha256 is given in upper case and stored in lower case. versionName, absent here, is
        // taken from versionCode 7.
        String release = ",\"enabled\":true,\"apkUrl\":\"https://downloads.example/a.apk\",\"sha256\":\"" + HASH.toUpperCase()
                + "\",\"signingCertificateSha256\":\"" + HASH + "\",\"versionCode\":7,\"minSdk\":21,\"abis\":[\"arm64-v8a\"]";
        Catalog.Entry entry = Catalog.parse(catalog(app("aura", "com.aurapro.tv", release), null)).apps.get(0);
        assertEquals(HASH, entry.sha256);
        assertEquals("7", entry.versionName);
        // Each refusal changes one field of the valid release: plain http, minSdk 19, an unknown
        // ABI, and a two-character hash.
        refused(catalog(app("aura", "com.aurapro.tv", release.replace("https://", "http://")), null), null);
        refused(catalog(app("aura", "com.aurapro.tv", release.replace("\"minSdk\":21", "\"minSdk\":19")), null), "Versão ou Android mínimo inválido.");
        refused(catalog(app("aura", "com.aurapro.tv", release.replace("arm64-v8a", "sparc")), null), "Arquitetura de app desconhecida.");
        refused(catalog(app("aura", "com.aurapro.tv", release.replace("\"sha256\":\"" + HASH.toUpperCase(), "\"sha256\":\"12")), null), null);
    }

    @Test
    public void refusesBadStructureIdsAndPackages() {
        // Only schemaVersion 1 is read, and an empty apps array falls below the 1-to-40 range.
        refused("{\"schemaVersion\":2,\"apps\":[]}", "Catálogo em formato desconhecido.");
        refused(catalog("", null), "O catálogo deve ter de 1 a 40 apps.");
        // A repeated id gets the invalid-id message, while a repeated package name gets its own
        // message.
        refused(catalog(app("aura", "com.aurapro.tv", "") + "," + app("aura", "com.outro.app", ""), null), "Identificador ou nome de app inválido.");
        refused(catalog(app("aura", "com.aurapro.tv", "") + "," + app("fantasma", "com.aurapro.tv", ""), null), "Pacote repetido no catálogo.");
        refused(catalog(app("aura", "aurapro", ""), null), "Pacote de aplicativo inválido.");
        refused(catalog(app("aura", "com.aurapro.tv", ",\"iconCropFraction\":0.05"), null), "Recorte de ícone inválido.");
        refused(catalog(app("aura", "com.aurapro.tv", ",\"homeAction\":\"store\""), null), "Ação de atalho inválida.");
        // A catalog whose only app is com.android.vending is refused for leaving the screen
        // without apps.
        refused(catalog(app("play", "com.android.vending", ""), null), "A tela precisa de aplicativos.");
    }

    @Test
    public void checksThePresentation() throws Exception {
        String aura = app("aura", "com.aurapro.tv", "");
        // tileColor is read as #AARRGGBB, so #80102030 becomes 0x80102030 with its alpha byte
        // kept. A logo with a url and a sha256 is keyed as sha256: followed by the hash.
        Catalog custom = Catalog.parse(catalog(aura, "{\"brandText\":\"Loja\",\"tileColor\":\"#80102030\",\"banners\":[],"
                + "\"logo\":{\"url\":\"https://downloads.example/logo.png\",\"sha256\":\"" + HASH + "\"},"
                + "\"shortcuts\":[{\"id\":\"s\",\"label\":\"Todos\",\"action\":\"allApps\",\"image\":{\"asset\":\"chrome-white.png\"},\"rect\":[0,0,100,100]}]}"));
        assertTrue(custom.presentationConfigured);
        assertEquals(0x80102030, custom.presentation.tileColor);
        assertTrue(custom.presentation.banners.isEmpty());
        assertEquals("sha256:" + HASH, custom.presentation.logo.key());
        refused(catalog(aura, "{\"brandText\":\"\"}"), "Identidade de marca inválida.");
        // x 1200 with width 100 is refused as lying outside the screen, while a rect with three
        // numbers is refused as malformed.
        refused(catalog(aura, "{\"logoRect\":[1200,0,100,100]}"), "Elemento fora da tela.");
        refused(catalog(aura, "{\"logoRect\":[0,0,100]}"), "Retângulo de tela inválido.");
        refused(catalog(aura, "{\"tileGap\":90}"), "Medida de tela inválida: tileGap");
        refused(catalog(aura, "{\"tileY\":650}"), "Linha de apps fora da tela.");
        refused(catalog(aura, "{\"tileColor\":\"blue\"}"), "Cor inválida.");
        refused(catalog(aura, "{\"backgroundFit\":\"tile\"}"), "Ajuste de fundo inválido.");
        // Asset names may not climb out of the assets folder with .., and an image needs either an
        // asset or a url.
        refused(catalog(aura, "{\"background\":{\"asset\":\"../x.jpg\"}}"), "Imagem local inválida.");
        refused(catalog(aura, "{\"background\":{}}"), "Imagem sem arquivo ou endereço.");
        // bottomRow must name known app ids, each only once, and may not be empty.
        refused(catalog(aura, "{\"bottomRow\":[\"aura\",\"aura\"]}"), "Atalho de app desconhecido ou repetido.");
        refused(catalog(aura, "{\"bottomRow\":[]}"), "Linha de apps inválida.");
        // A shortcut whose action is app must name an existing app id, and nada matches none.
        refused(catalog(aura, "{\"shortcuts\":[{\"id\":\"s\",\"label\":\"X\",\"action\":\"app\",\"appId\":\"nada\",\"image\":{\"asset\":\"a.png\"},\"rect\":[0,0,20,20]}]}"), "Atalho inválido.");
    }
}
