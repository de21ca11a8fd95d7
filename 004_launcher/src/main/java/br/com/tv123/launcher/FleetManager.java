/*
 * Manages this device's enrollment with the remote management service. It decides from preferences
 * whether management and prefetch are active, and lazily creates a persistent device ID and token.
 * `sync` posts device, app and download state and stores the returned catalog and notice as files.
 * The catalog readers layer fallbacks over that stored catalog. Registration calls reuse the same
 * ID and token, and most of them force a sync first. `LOCK` serializes ID creation and syncing.
 * The "fleet" preferences and the two JSON files are the state shared with the rest of the
 * launcher.
 */
package br.com.tv123.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FleetManager {
    /**
     * Makes `id` and `sync` mutually exclusive. `sync` calls `id` while holding the lock, which
     * works because Java monitors are reentrant.
     */
    private static final Object LOCK = new Object();
    /**
     * Sent with every sync request. `volatile` makes writes from other threads visible to the job
     * thread.
     */
    public static volatile boolean foreground;
    /**
     * Missing keys mean enabled: "enabled" defaults to true and "localCatalogOnly" to false.
     */
    public static boolean enabled(Context context) { return context.getSharedPreferences("fleet", Context.MODE_PRIVATE).getBoolean("enabled", true) && !context.getSharedPreferences("tv123", Context.MODE_PRIVATE).getBoolean("localCatalogOnly", false); }
    /**
     * All four conditions must hold. "revoked" is set by a 403 from the sync, and "remotePrefetch"
     * mirrors the server's `autoDownload` flag.
     */
    public static boolean prefetch(Context context) { return enabled(context) && !context.getSharedPreferences("fleet", Context.MODE_PRIVATE).getBoolean("revoked", false) && context.getSharedPreferences("fleet", Context.MODE_PRIVATE).getBoolean("prefetch", true) && context.getSharedPreferences("fleet", Context.MODE_PRIVATE).getBoolean("remotePrefetch", true); }

    /**
     * Returns the stored ID. On first use it creates a random 16-byte ID and a 32-byte token.
     */
    public static String id(Context context) {
        synchronized (LOCK) {
            SharedPreferences preferences = context.getSharedPreferences("fleet", Context.MODE_PRIVATE);
            String value = preferences.getString("id", "");
            if (value.isEmpty()) {
                SecureRandom random = new SecureRandom(); byte[] idBytes = new byte[16]; byte[] token = new byte[32]; random.nextBytes(idBytes); random.nextBytes(token);
                value = ReleasePolicy.hex(idBytes);
                // `commit()` writes synchronously. If storage fails, this throws instead of
                // returning an ID that would not survive a restart.
                if (!preferences.edit().putString("id", value).putString("token", ReleasePolicy.hex(token)).commit()) throw new IllegalStateException("Não foi possível guardar o identificador.");
            }
            return value;
        }
    }

    public static String read(File file) throws Exception { try (InputStream input = new FileInputStream(file)) { return Transfer.readText(input); } }
    /**
     * `AtomicFile` means readers see either the old or the new file, never a partial one.
     * `failWrite` discards the half-written data before the error is rethrown.
     */
    private static void write(File file, String value) throws Exception { AtomicFile atomicFile = new AtomicFile(file); FileOutputStream output = null; try { output = atomicFile.startWrite(); output.write(value.getBytes("UTF-8")); atomicFile.finishWrite(output); } catch (Exception error) { if (output != null) atomicFile.failWrite(output); throw error; } }
    /** Avisos vencidos com banner voltam aos banners de reserva enviados pelo gerenciamento. */
    public static String cachedText(Context context) throws Exception {
        // Expiry is applied at read time and the file on disk is never changed. For example, a
        // notice with `end` 1000 counts as expired once the current epoch second reaches 1000.
        // Missing "presentation" or "fallbackBanners" keys make `getJSONObject`/`getJSONArray`
        // throw.
        JSONObject catalog = new JSONObject(read(new File(context.getFilesDir(), "managed-catalog.json"))); JSONObject fleet = catalog.optJSONObject("_fleet");
        // The "-expired" suffix changes the revision, so anything comparing revisions sees the
        // banner swap as a new catalog.
        if (fleet != null) { JSONObject notice = fleet.optJSONObject("notice"); if (notice != null && notice.optLong("end") > 0 && System.currentTimeMillis() / 1000 >= notice.optLong("end") && notice.has("banner")) { catalog.getJSONObject("presentation").put("banners", fleet.getJSONArray("fallbackBanners")); catalog.put("revision", catalog.optString("revision") + "-expired"); } }
        return catalog.toString();
    }
    public static Catalog cached(Context context) throws Exception { return Catalog.parse(cachedText(context)); }
    /**
     * Fallback order: sync and then the managed cache, otherwise the managed cache alone,
     * otherwise the catalog from `Origins`. Only the `Origins` call can propagate an exception.
     */
    public static String catalog(Context context, boolean force) throws Exception { if (!enabled(context)) return Origins.catalog(context); try { sync(context, force); return cachedText(context); } catch (Exception error) { try { return cachedText(context); } catch (Exception ignored) { return Origins.catalog(context); } } }

    public static void sync(Context context, boolean force) throws Exception {
        synchronized (LOCK) {
        if (!enabled(context)) return;
        SharedPreferences preferences = context.getSharedPreferences("fleet", Context.MODE_PRIVATE); long now = System.currentTimeMillis();
        // Unless forced, contacts within 60 s of the last successful one are skipped, but only
        // while a managed catalog file exists.
        if (!force && now - preferences.getLong("lastContact", 0) < 60000 && new File(context.getFilesDir(), "managed-catalog.json").isFile()) return;
        // Status is reported against the best catalog available: the managed cache, then
        // `catalog.json` in app files, then the bundled asset.
        Catalog current; try { current = cached(context); } catch (Exception ignored) { try { current = Catalog.parse(read(new File(context.getFilesDir(), "catalog.json"))); } catch (Exception stale) { try (InputStream input = context.getAssets().open("catalog.json")) { current = Catalog.parse(Transfer.readText(input)); } } }
        JSONObject request = new JSONObject().put("id", id(context)).put("token", preferences.getString("token", "")).put("foreground", foreground).put("model", Build.MODEL).put("sdk", Build.VERSION.SDK_INT).put("version", ApkCache.version(ApkCache.info(context, context.getPackageName()))).put("freeBytes", new StatFs(context.getFilesDir().getPath()).getAvailableBytes()).put("downloads", ApkCache.status(context, current));
        // Only enabled entries are reported, each with the version `ApkCache.version` derives for
        // that package.
        JSONArray apps = new JSONArray(); for (Catalog.Entry entry : current.apps) if (entry.enabled) { PackageInfo info = ApkCache.info(context, entry.packageName); apps.put(new JSONObject().put("package", entry.packageName).put("version", ApkCache.version(info))); } request.put("apps", apps);
        HttpURLConnection connection = (HttpURLConnection) new URL("https://fleet.example/launcher/fleet.php").openConnection();
        try {
            // Redirects are not followed, so a redirect response ends up in the non-200 branch
            // below.
            connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false); connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = request.toString().getBytes("UTF-8"); connection.setFixedLengthStreamingMode(body.length); try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            // A 403 marks the device revoked, which turns `prefetch` off until a later successful
            // sync clears the flag.
            int code = connection.getResponseCode(); if (code == 403) { preferences.edit().putBoolean("revoked", true).apply(); throw new IOException("Box desabilitada no gerenciamento Acme."); } if (code != 200) throw new IOException("Gerenciamento indisponível (HTTP " + code + ")."); JSONObject response; try (InputStream input = connection.getInputStream()) { response = new JSONObject(Transfer.readText(input)); }
            // The notice and fallback banners are embedded under "_fleet" for `cachedText` to use
            // later. Nothing is written to disk until the catalog parses, the origins are saved
            // and the remote assets are prepared. A failure in any of these steps leaves the old
            // catalog in place.
            if (!response.optBoolean("ok")) throw new IOException("Resposta de gerenciamento inválida."); JSONObject remote = response.getJSONObject("catalog"); remote.put("_fleet", new JSONObject().put("notice", response.optJSONObject("notice")).put("fallbackBanners", response.optJSONArray("fallbackBanners"))); String catalogText = remote.toString(); Catalog safe = Catalog.parse(catalogText); JSONArray origins = response.optJSONArray("origins"); if (origins != null) Origins.save(context, origins); new RemoteAssets(context).prepare(safe);
            // Each file is replaced atomically on its own, but the two writes are separate. A
            // missing notice is stored as "{}", which `notice` then returns as an empty object.
            write(new File(context.getFilesDir(), "managed-catalog.json"), catalogText); write(new File(context.getFilesDir(), "fleet-notice.json"), response.optJSONObject("notice") == null ? "{}" : response.getJSONObject("notice").toString());
            // `lastContact` uses the time taken before the request. This fixes where the 60-second
            // throttle window starts.
            preferences.edit().putBoolean("revoked", false).putLong("lastContact", now).putBoolean("remotePrefetch", response.optBoolean("autoDownload", true)).putString("lastSyncError", "").apply();
        } finally { connection.disconnect(); }
        }
    }

    /**
     * The forced sync first makes sure the ID and token exist and the device has reported. Success
     * needs both "ok" and "registered" in the response.
     */
    public static void registerProfile(Context context, JSONObject profile) throws Exception {
        if (!enabled(context)) throw new IOException("Gerenciamento desativado.");
        sync(context, true);
        JSONObject request = new JSONObject().put("action", "register-profile").put("id", id(context)).put("token", context.getSharedPreferences("fleet", Context.MODE_PRIVATE).getString("token", "")).put("profile", profile);
        HttpURLConnection connection = (HttpURLConnection) new URL("https://fleet.example/launcher/fleet.php").openConnection();
        try { connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false); connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); byte[] body = request.toString().getBytes("UTF-8"); connection.setFixedLengthStreamingMode(body.length); try (OutputStream output = connection.getOutputStream()) { output.write(body); } if (connection.getResponseCode() != 200) throw new IOException("Cadastro não confirmado."); try (InputStream input = connection.getInputStream()) { JSONObject response = new JSONObject(Transfer.readText(input)); if (!response.optBoolean("ok") || !response.optBoolean("registered")) throw new IOException("Cadastro não confirmado."); } } finally { connection.disconnect(); }
    }

    /**
     * Syncs first, like `registerProfile`, then asks the server for a registration link.
     */
    public static JSONObject newRegistrationLink(Context context) throws Exception {
        if (!enabled(context)) throw new IOException("Gerenciamento desativado."); sync(context, true); return registrationRequest(context, "registration-link", null);
    }

    /**
     * Polls a link's state without syncing, so it is cheap to call repeatedly.
     */
    public static JSONObject registrationStatus(Context context, String linkId) throws Exception { return registrationRequest(context, "registration-status", linkId); }

    /**
     * Returns the whole response object once "ok" is true. `linkId` is sent only when it is
     * non-null.
     */
    private static JSONObject registrationRequest(Context context, String action, String linkId) throws Exception {
        if (!enabled(context)) throw new IOException("Gerenciamento desativado.");
        JSONObject request = new JSONObject().put("action", action).put("id", id(context)).put("token", context.getSharedPreferences("fleet", Context.MODE_PRIVATE).getString("token", "")); if (linkId != null) request.put("linkId", linkId);
        HttpURLConnection connection = (HttpURLConnection) new URL("https://fleet.example/launcher/fleet.php").openConnection();
        try {
            connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false); connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = request.toString().getBytes("UTF-8"); connection.setFixedLengthStreamingMode(body.length); try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            if (connection.getResponseCode() != 200) throw new IOException("Cadastro indisponível."); try (InputStream input = connection.getInputStream()) { JSONObject response = new JSONObject(Transfer.readText(input)); if (!response.optBoolean("ok")) throw new IOException("Cadastro indisponível."); return response; }
        } finally { connection.disconnect(); }
    }

    /**
     * A metered network returns false first, so even a metered Wi-Fi connection does not count.
     * From API 23 on, the active network must be Wi-Fi and have internet capability. Older devices
     * fall back to the deprecated `NetworkInfo` type check.
     */
    public static boolean wifi(Context context) { ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); if (manager == null || manager.isActiveNetworkMetered()) return false; if (Build.VERSION.SDK_INT >= 23) { NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork()); return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); } @SuppressWarnings("deprecation") NetworkInfo info = manager.getActiveNetworkInfo(); return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI; }

    /**
     * Never throws. A missing or unreadable notice file yields an empty object.
     */
    public static JSONObject notice(Context context) { try { return new JSONObject(read(new File(context.getFilesDir(), "fleet-notice.json"))); } catch (Exception ignored) { return new JSONObject(); } }
}
