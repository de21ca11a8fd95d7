/*
 * Parses catalog JSON text into app entries and screen presentation settings, and throws on any
 * malformed or out-of-range value. parse reads the top-level fields and every app first. It then
 * calls parsePresentation, which depends on the filled apps list because bottom-row ids and app
 * shortcuts are resolved with find. All screen geometry is checked against a 1280x720 canvas.
 * images later gathers every picture the screen draws, relying on the guarantee from parse that
 * each bottom-row id names a catalog app.
 */
package br.com.tv123.launcher;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Catálogo de apps e identidade visual da tela, validado na leitura. */
public final class Catalog {
    /** Imagem local empacotada ou remota identificada por SHA-256. */
    public static final class Image {
        public String asset;
        public String url;
        public String sha256;
        /**
         * Remote images are keyed by their digest, so the same content served from different URLs
         * shares a key. Local images are keyed by asset name. An image that has both an asset and
         * a url gets the digest key.
         */
        public String key() { return url == null ? "asset:" + asset : "sha256:" + sha256; }
    }

    public static final class Shortcut {
        public String id;
        public String label;
        public String action;
        public String appId;
        public Image image;
        /**
         * Holds x, y, width and height on the 1280x720 canvas, in the order and bounds that rect
         * enforces.
         */
        public int[] rect;
    }

    /** Identidade visual da tela. */
    public static final class Presentation {
        public String brand = "TV123";
        public String subtitle = "SUPORTE EM STREAMING";
        public Image background;
        public Image logo;
        public String backgroundFit = "stretch";
        public final List<Image> banners = new ArrayList<>();
        public final List<String> bottomRow = new ArrayList<>();
        public final List<Shortcut> shortcuts = new ArrayList<>();
        /**
         * The defaults mirror the fallbacks in parsePresentation, which reassigns every one of
         * these fields.
         */
        public int[] logoRect = {65, 37, 239, 119};
        public int[] bannerRect = {571, 204, 613, 306};
        public int bannerInterval = 5000;
        public int refreshSeconds = 300;
        public int tileWidth = 160;
        public int tileHeight = 100;
        public int tileGap = 26;
        public int tileY = 578;
        public int labelSize = 17;
        public int tileColor = 0xff165084;
        public int focusColor = 0xffffffff;
    }

    /** Aplicativo do catálogo. */
    public static final class Entry {
        public String id;
        public String label;
        public String homeLabel;
        public Image icon;
        /**
         * Holds the fraction of the icon that is kept; parse accepts only 0.10 through 1.
         */
        public double iconCropFraction = 1d;
        public String homeAction = "app";
        public boolean enabled;
        public String packageName;
        public final List<String> alternatives = new ArrayList<>();
        public String apkUrl;
        public String sha256;
        /**
         * The release fields from apkUrl through minSdk are set only for enabled entries; disabled
         * ones keep null or zero.
         */
        public String signer;
        public long versionCode;
        public String versionName;
        public int minSdk;
        public final List<String> abis = new ArrayList<>();
    }

    public String headline;
    public String message;
    public String fingerprint;
    public Presentation presentation;
    /**
     * Is true only when the JSON contained a presentation object; presentation itself is filled
     * with defaults either way.
     */
    public boolean presentationConfigured;
    public final List<Entry> apps = new ArrayList<>();

    /**
     * Does a linear scan by exact id and returns null when nothing matches. The first match is the
     * only one, since parse rejects duplicate ids.
     */
    public Entry find(String id) {
        for (Entry entry : apps) if (entry.id.equals(id)) return entry;
        return null;
    }

    /**
     * optInt gives the fallback when the key is absent, and the result is bounds-checked either
     * way. For example, tileGap 90 against a maximum of 80 throws.
     */
    private static int range(JSONObject o, String name, int fallback, int min, int max) throws Exception {
        int value = o.optInt(name, fallback);
        if (value < min || value > max) throw new IllegalArgumentException("Medida de tela inválida: " + name);
        return value;
    }

    /**
     * A null array returns the fallback unchecked. Otherwise the rect needs exactly four ints, a
     * size of at least 16x16, and must lie inside 1280x720. The default banner {571, 204, 613,
     * 306} passes, because 571+613=1184 and 204+306=510.
     */
    private static int[] rect(JSONArray a, int[] fallback) throws Exception {
        if (a == null) return fallback;
        if (a.length() != 4) throw new IllegalArgumentException("Retângulo de tela inválido.");
        int[] r = {a.getInt(0), a.getInt(1), a.getInt(2), a.getInt(3)};
        if (r[0] < 0 || r[1] < 0 || r[2] < 16 || r[3] < 16 || r[0] + r[2] > 1280 || r[1] + r[3] > 720) {
            throw new IllegalArgumentException("Elemento fora da tela.");
        }
        return r;
    }

    /**
     * Accepts #RRGGBB or eight hex digits. Parsing goes through long because eight-digit values
     * above 0x7fffffff would overflow an int parse. Six-digit colors get an opaque alpha byte, so
     * "#165084" becomes 0xff165084. With eight digits, the first two land in the top byte.
     */
    private static int color(String value) {
        if (!value.matches("#[a-fA-F0-9]{6}([a-fA-F0-9]{2})?")) throw new IllegalArgumentException("Cor inválida.");
        long parsed = Long.parseLong(value.substring(1), 16);
        return (int) (value.length() == 7 ? parsed | 0xff000000L : parsed);
    }

    /**
     * Returns null when there is no object. An asset name may use only letters, digits,
     * underscore, dot and hyphen, and may not contain "..", so it cannot form a path. A url must
     * pass ReleasePolicy.https and always requires a sha256. Both may be present, but at least one
     * is required.
     */
    public static Image image(JSONObject o) throws Exception {
        if (o == null) return null;
        Image image = new Image();
        if (!o.isNull("asset")) {
            image.asset = o.getString("asset");
            if (!image.asset.matches("[A-Za-z0-9_.-]+") || image.asset.contains("..")) {
                throw new IllegalArgumentException("Imagem local inválida.");
            }
        }
        if (!o.isNull("url")) {
            image.url = ReleasePolicy.https(o.getString("url"));
            image.sha256 = ReleasePolicy.digest(o.getString("sha256"));
        }
        if (image.url == null && image.asset == null) throw new IllegalArgumentException("Imagem sem arquivo ou endereço.");
        return image;
    }

    /**
     * Builds a local image without the name check that image applies; only the built-in defaults
     * below use it.
     */
    private static Image asset(String value) {
        Image image = new Image();
        image.asset = value;
        return image;
    }

    /** Lista as imagens usadas pela tela. */
    public List<Image> images() {
        // The order is background, logo, banners, shortcut images, then bottom-row app icons.
        // Entries are not deduplicated, and presentation must already be set.
        List<Image> result = new ArrayList<>();
        if (presentation.background != null) result.add(presentation.background);
        if (presentation.logo != null) result.add(presentation.logo);
        result.addAll(presentation.banners);
        for (Shortcut shortcut : presentation.shortcuts) result.add(shortcut.image);
        for (String id : presentation.bottomRow) {
            Entry app = find(id);
            if (app.icon != null) result.add(app.icon);
        }
        return result;
    }

    /**
     * Must run after parse has filled apps, because find is used to validate ids.
     */
    private void parsePresentation(JSONObject p) throws Exception {
        presentation = new Presentation();
        // A missing object is treated as empty, so every default path below applies.
        if (p == null) p = new JSONObject();
        presentation.brand = p.optString("brandText", "TV123");
        presentation.subtitle = p.optString("brandSubtitle", "SUPORTE EM STREAMING");
        // The brand must have 1 to 24 characters; the subtitle may be empty but is capped at 60.
        if (presentation.brand.isEmpty() || presentation.brand.length() > 24 || presentation.subtitle.length() > 60) {
            throw new IllegalArgumentException("Identidade de marca inválida.");
        }
        presentation.background = image(p.optJSONObject("background"));
        if (presentation.background == null) {
            // The background is never null after this; the logo may remain null.
            presentation.background = asset("background-blue.jpg");
        }
        presentation.logo = image(p.optJSONObject("logo"));
        presentation.logoRect = rect(p.optJSONArray("logoRect"), presentation.logoRect);
        presentation.bannerRect = rect(p.optJSONArray("bannerRect"), presentation.bannerRect);
        presentation.backgroundFit = p.optString("backgroundFit", "stretch");
        if (!presentation.backgroundFit.matches("stretch|cover|contain")) {
            throw new IllegalArgumentException("Ajuste de fundo inválido.");
        }
        presentation.bannerInterval = range(p, "bannerIntervalMs", 5000, 2000, 120000);
        presentation.refreshSeconds = range(p, "refreshSeconds", 300, 60, 86400);
        presentation.tileWidth = range(p, "tileWidth", 160, 80, 400);
        presentation.tileHeight = range(p, "tileHeight", 100, 60, 180);
        presentation.tileGap = range(p, "tileGap", 26, 0, 80);
        presentation.tileY = range(p, "tileY", 578, 160, 660);
        presentation.labelSize = range(p, "labelSize", 17, 10, 32);
        // The defaults give 578+100=678, which fits. tileY 660 with tileHeight 100 gives 760,
        // which throws.
        if (presentation.tileY + presentation.tileHeight > 720) {
            throw new IllegalArgumentException("Linha de apps fora da tela.");
        }
        presentation.tileColor = color(p.optString("tileColor", "#165084"));
        presentation.focusColor = color(p.optString("focusColor", "#ffffff"));

        JSONArray banners = p.optJSONArray("banners");
        if (banners == null) {
            // Three packaged banners are used only when the key is absent; an explicit empty array
            // leaves no banners.
            for (int i = 1; i <= 3; i++) presentation.banners.add(asset("banner-" + i + ".jpg"));
        } else {
            if (banners.length() > 12) throw new IllegalArgumentException("Máximo de 12 banners.");
            for (int i = 0; i < banners.length(); i++) {
                presentation.banners.add(image(banners.getJSONObject(i)));
            }
        }

        JSONArray row = p.optJSONArray("bottomRow");
        if (row == null) {
            // The default row keeps, in this order, only the ids that exist in the catalog. If
            // none exist, the emptiness check below throws.
            for (String id : new String[] {"aura", "Button1", "Button5", "fantasma", "Button3", "Button4"}) {
                if (find(id) != null) presentation.bottomRow.add(id);
            }
        } else {
            // An explicit row needs 1 to 10 ids, each a known app and none repeated.
            if (row.length() < 1 || row.length() > 10) throw new IllegalArgumentException("Linha de apps inválida.");
            HashSet<String> used = new HashSet<>();
            for (int i = 0; i < row.length(); i++) {
                String id = row.getString(i);
                if (find(id) == null || !used.add(id)) {
                    throw new IllegalArgumentException("Atalho de app desconhecido ou repetido.");
                }
                presentation.bottomRow.add(id);
            }
        }
        if (presentation.bottomRow.isEmpty()) throw new IllegalArgumentException("A tela precisa de aplicativos.");
        // Each tile counts as at least 48 px, and tiles plus gaps must fit in 1160. Six tiles with
        // gap 26 give 130+288=418, which passes. Ten tiles with gap 80 give 720+480=1200, which
        // throws.
        if (presentation.tileGap * (presentation.bottomRow.size() - 1) + presentation.bottomRow.size() * 48 > 1160) {
            throw new IllegalArgumentException("Espaçamento da linha de apps muito grande.");
        }

        JSONArray shortcuts = p.optJSONArray("shortcuts");
        if (shortcuts == null) {
            String[] ids = {"play", "Button_Sup2", "Button_Sup3", "Button_Sup4"};
            String[] labels = {"Google Play", "YouTube", "Netflix", "Chrome"};
            String[] assets = {
                "google-play-white.png",
                "youtube-white.png",
                "netflix-white.png",
                "chrome-white.png"
            };
            int[][] fallbackRects = {
                {88, 201, 200, 150},
                {326, 201, 200, 150},
                {88, 363, 200, 150},
                {326, 363, 200, 150}
            };
            // Index 0 is always added with action "store". The others are added only when their id
            // is a catalog app. The ids, labels, assets and fallbackRects arrays are parallel by
            // index.
            for (int i = 0; i < ids.length; i++) {
                if (i > 0 && find(ids[i]) == null) continue;
                Shortcut shortcut = new Shortcut();
                shortcut.id = ids[i];
                shortcut.label = labels[i];
                shortcut.action = i == 0 ? "store" : "app";
                shortcut.appId = ids[i];
                shortcut.image = asset(assets[i]);
                shortcut.rect = fallbackRects[i];
                presentation.shortcuts.add(shortcut);
            }
        } else {
            // Custom shortcuts are capped at 12, with unique ids of at most 80 characters and
            // labels of at most 60.
            if (shortcuts.length() > 12) throw new IllegalArgumentException("Máximo de 12 atalhos.");
            HashSet<String> used = new HashSet<>();
            for (int i = 0; i < shortcuts.length(); i++) {
                JSONObject o = shortcuts.getJSONObject(i);
                Shortcut shortcut = new Shortcut();
                shortcut.id = o.getString("id");
                shortcut.label = o.getString("label");
                shortcut.action = o.getString("action");
                // appId defaults to "", which find never matches, so an "app" shortcut without
                // appId is rejected; the other actions do not need one.
                shortcut.appId = o.optString("appId", "");
                if (!used.add(shortcut.id) || shortcut.id.length() > 80 || shortcut.label.length() > 60
                        || !shortcut.action.matches("app|store|allApps|settings|network|update")
                        || shortcut.action.equals("app") && find(shortcut.appId) == null) {
                    throw new IllegalArgumentException("Atalho inválido.");
                }
                shortcut.image = image(o.getJSONObject("image"));
                // A null fallback together with getJSONArray makes rect mandatory for custom
                // shortcuts.
                shortcut.rect = rect(o.getJSONArray("rect"), null);
                presentation.shortcuts.add(shortcut);
            }
        }

    }

    /**
     * Builds and validates the whole catalog in one pass; the first invalid field aborts with an
     * exception and no partial result.
     */
    public static Catalog parse(String text) throws Exception {
        JSONObject o = new JSONObject(text);
        // getInt throws when schemaVersion is missing; any value other than 1 is rejected.
        if (o.getInt("schemaVersion") != 1) throw new IllegalArgumentException("Catálogo em formato desconhecido.");
        Catalog catalog = new Catalog();
        // Hashes the UTF-8 bytes of the raw text, so even a whitespace change produces a different
        // fingerprint.
        catalog.fingerprint = ReleasePolicy.hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")));
        catalog.headline = o.optString("headline", "Sua TV. Do seu jeito.");
        catalog.message = o.optString("message", "Filmes, séries e canais em um só lugar.");
        if (catalog.headline.length() > 100 || catalog.message.length() > 300) {
            throw new IllegalArgumentException("Mensagem do catálogo muito longa.");
        }
        JSONArray apps = o.getJSONArray("apps");
        // The catalog must list 1 to 40 apps.
        if (apps.length() < 1 || apps.length() > 40) throw new IllegalArgumentException("O catálogo deve ter de 1 a 40 apps.");
        HashSet<String> ids = new HashSet<>();
        HashSet<String> packages = new HashSet<>();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            Entry entry = new Entry();
            entry.id = a.getString("id");
            entry.label = a.getString("label");
            // The ids.add call both records the id and detects a duplicate, and the label must not
            // be empty.
            if (entry.id.length() > 80 || entry.label.isEmpty() || entry.label.length() > 60 || !ids.add(entry.id)) {
                throw new IllegalArgumentException("Identificador ou nome de app inválido.");
            }
            entry.packageName = a.getString("packageName");
            ReleasePolicy.packageName(entry.packageName);
            // homeLabel falls back to label, so it inherits the same 60-character limit.
            entry.homeLabel = a.optString("homeLabel", entry.label);
            if (entry.homeLabel.length() > 60) throw new IllegalArgumentException("Nome de atalho muito longo.");
            entry.homeAction = a.optString("homeAction", "app");
            if (!entry.homeAction.matches("app|allApps")) throw new IllegalArgumentException("Ação de atalho inválida.");
            entry.icon = image(a.optJSONObject("icon"));
            entry.iconCropFraction = a.optDouble("iconCropFraction", 1d);
            // NaN is tested explicitly because every comparison with NaN is false, so it would
            // otherwise pass the range checks.
            if (Double.isNaN(entry.iconCropFraction)
                    || entry.iconCropFraction < 0.10d || entry.iconCropFraction > 1d) {
                throw new IllegalArgumentException("Recorte de ícone inválido.");
            }
            // Uniqueness covers primary package names only; alternative packages are validated but
            // not deduplicated.
            if (!packages.add(entry.packageName)) {
                throw new IllegalArgumentException("Pacote repetido no catálogo.");
            }
            JSONArray alternatives = a.optJSONArray("alternativePackages");
            if (alternatives != null) {
                for (int j = 0; j < alternatives.length(); j++) {
                    String alternative = alternatives.getString(j);
                    ReleasePolicy.packageName(alternative);
                    entry.alternatives.add(alternative);
                }
            }
            // Apps are disabled unless the JSON says otherwise, and disabled apps need no download
            // fields.
            entry.enabled = a.optBoolean("enabled", false);
            JSONArray abis = a.optJSONArray("abis");
            if (abis != null) {
                if (abis.length() > 8) throw new IllegalArgumentException("Lista de compatibilidade inválida.");
                for (int j = 0; j < abis.length(); j++) {
                    String abi = abis.getString(j);
                    if (!abi.matches("armeabi|armeabi-v7a|arm64-v8a|x86|x86_64|mips|mips64|riscv64")) {
                        throw new IllegalArgumentException("Arquitetura de app desconhecida.");
                    }
                    entry.abis.add(abi);
                }
            }
            // Enabled apps must supply an https apkUrl, the APK digest, the signing-certificate
            // digest, a positive versionCode and a minSdk of at least 21. versionName defaults to
            // versionCode as text.
            if (entry.enabled) {
                entry.apkUrl = ReleasePolicy.https(a.getString("apkUrl"));
                entry.sha256 = ReleasePolicy.digest(a.getString("sha256"));
                entry.signer = ReleasePolicy.digest(a.getString("signingCertificateSha256"));
                entry.versionCode = a.getLong("versionCode");
                entry.versionName = a.optString("versionName", Long.toString(entry.versionCode));
                entry.minSdk = a.getInt("minSdk");
                if (entry.versionCode <= 0 || entry.minSdk < 21) {
                    throw new IllegalArgumentException("Versão ou Android mínimo inválido.");
                }
            }
            catalog.apps.add(entry);
        }
        // Records whether a presentation object was present before parsing it, because
        // parsePresentation always fills defaults. It is parsed last because it resolves ids
        // against apps.
        catalog.presentationConfigured = o.optJSONObject("presentation") != null;
        catalog.parsePresentation(o.optJSONObject("presentation"));
        return catalog;
    }
}
