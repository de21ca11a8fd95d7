/*
 * Fetches the self-update feed at most once every 15 minutes, keeps the last fetched JSON in an
 * AtomicFile, and merges the resulting entry into a catalog. load records the check time before
 * the network call, so a failing feed is not retried until the window passes; inside the window or
 * after a failure it parses the cached copy. merge puts the chosen entry for the app's own package
 * first and keeps all other entries in order.
 */
package br.com.tv123.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class SelfUpdateRelease {
    public static final String URL = SelfUpdatePolicy.FEED_URL;

    private SelfUpdateRelease() {}

    public static Catalog.Entry parse(String json, String packageName,
                                      String signer) throws Exception {
        return SelfUpdatePolicy.parse(json, packageName, signer);
    }

    private static Catalog.Entry load(Context context) throws Exception {
        String signer = ApkCache.signer(ApkCache.info(context, context.getPackageName()));
        SharedPreferences preferences = context.getSharedPreferences(
                "automatic-self-release", Context.MODE_PRIVATE);
        AtomicFile cache = new AtomicFile(new File(context.getFilesDir(),
                "automatic-self-release.json"));
        long now = System.currentTimeMillis();
        long last = preferences.getLong("checkedAt", 0L);
        // now >= last keeps a clock set backwards from blocking fresh checks; inside the window
        // any cache problem gives null.
        if (last > 0 && now >= last && now - last < 15L * 60L * 1_000L) {
            try (InputStream input = cache.openRead()) {
                return parse(Transfer.readText(input), context.getPackageName(), signer);
            } catch (Exception ignored) {
                return null;
            }
        }
        // commit writes synchronously, so the timestamp is stored before the fetch starts.
        preferences.edit().putLong("checkedAt", now).commit();
        try {
            String json = Transfer.catalog(URL);
            // Parsing before caching means feed JSON that fails parse never replaces a good cached
            // copy.
            Catalog.Entry release = parse(json, context.getPackageName(), signer);
            FileOutputStream output = null;
            try {
                output = cache.startWrite();
                output.write(json.getBytes("UTF-8"));
                cache.finishWrite(output);
            }
            catch (Exception error) {
                // failWrite discards the partial write, leaving the previous cache intact.
                if (output != null) cache.failWrite(output);
                throw error;
            }
            return release;
        } catch (Exception ignored) {
            try (InputStream input = cache.openRead()) {
                return parse(Transfer.readText(input), context.getPackageName(), signer);
            } catch (Exception fallback) {
                return null;
            }
        }
    }

    public static Catalog merge(Context context, Catalog catalog) {
        Catalog merged = new Catalog();
        Catalog.Entry fallback = null;
        // If several entries share the app's own package name the last one wins, and the loop
        // below leaves all of them out.
        for (Catalog.Entry app : catalog.apps) {
            if (context.getPackageName().equals(app.packageName)) {
                fallback = app;
            }
        }
        Catalog.Entry self = null;
        try { self = load(context); }
        catch (Exception ignored) {}
        // The feed entry wins when the catalog has none for this package, has a disabled one, or
        // has a lower version code; on equal versions the catalog entry stays.
        if (self != null && (fallback == null || !fallback.enabled
                || self.versionCode > fallback.versionCode)) fallback = self;
        if (fallback != null) merged.apps.add(fallback);
        for (Catalog.Entry app : catalog.apps) {
            if (!context.getPackageName().equals(app.packageName)) merged.apps.add(app);
        }
        return merged;
    }
}
