/*
 * Shared helpers for the Robolectric tests. They shape the shadow package manager, storage and
 * network of a simulated box, wait on the main looper for work finished on other threads, and walk
 * view trees to find buttons and text. install and signed both go through installPackage, so
 * signing a package that was installed earlier replaces its entry. online and localOnly only set
 * state; they must be called before the code under test reads it.
 */
package br.com.tv123.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: the device's installed apps, waits for the launcher's worker, view lookups. */
final class Device {
    private Device() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a package with one activity answering MAIN with the given categories. */
    static PackageInfo install(String packageName, long version, String... categories) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(version);
        info.versionName = String.valueOf(version);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        // Every package made here shares uid 10123 and starts enabled.
        info.applicationInfo.uid = 10123;
        shadowOf(context().getPackageManager()).installPackage(info);
        // Without categories the package has no activity at all. With them, one component named
        // packageName.Main gets a MAIN filter carrying each category; passing CATEGORY_HOME, for
        // example, makes it answer a Home query.
        if (categories.length > 0) {
            ComponentName component = new ComponentName(packageName, packageName + ".Main");
            shadowOf(context().getPackageManager()).addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
            for (String category : categories) filter.addCategory(category);
            shadowOf(context().getPackageManager()).addIntentFilterForActivity(component, filter);
        }
        return info;
    }

    /** Runs the main looper until the condition holds, while the launcher's worker thread works. */
    static void until(BooleanSupplier condition) {
        // Polls every 20 ms for up to 30 s of wall-clock time. Idling the main looper on each
        // round runs the callbacks and broadcasts that other threads posted.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Condição não atingida a tempo.");
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // One final idle, so anything posted by the step that made the condition true has run
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first with the parent before its children, so matches come back in the order the views
     * sit in the tree.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        }
        return found;
    }

    /** The first button whose text starts with the given label. */
    static android.widget.Button button(View root, String label) {
        for (android.widget.Button button : views(root, android.widget.Button.class)) {
            // A prefix match lets a label find a button whose text carries more after it.
            if (button.getText().toString().startsWith(label)) return button;
        }
        throw new AssertionError("Botão ausente: " + label);
    }

    static String texts(View root) {
        StringBuilder all = new StringBuilder();
        for (android.widget.TextView view : views(root, android.widget.TextView.class)) all.append(view.getText()).append('\n');
        return all.toString();
    }

    /** The stand-in's APK signing certificate, made by stubs/start.sh. */
    static byte[] certificate() {
        // The path is resolved from the working directory, so the tests expect a stubs folder
        // beside it. A missing file fails the test rather than returning nothing.
        try { return java.nio.file.Files.readAllBytes(java.nio.file.Path.of("../stubs/target/apps.crt")); }
        catch (java.io.IOException e) { throw new AssertionError(e); }
    }

    /** Signs an installed package with the stand-in's certificate and installs it again. */
    static PackageInfo signed(PackageInfo info) {
        // The same certificate goes into both the signatures array and SigningInfo, so code
        // reading either API sees one signer.
        android.content.pm.Signature signature = new android.content.pm.Signature(certificate());
        info.signatures = new android.content.pm.Signature[] {signature};
        info.signingInfo = new android.content.pm.SigningInfo();
        ((org.robolectric.shadows.ShadowSigningInfo) org.robolectric.shadow.api.Shadow.extract(info.signingInfo))
                .setSignatures(info.signatures);
        // installPackage replaces the earlier entry with this signed one.
        shadowOf(context().getPackageManager()).installPackage(info);
        return info;
    }

    /** The box's free space and an unmetered Wi-Fi connection, as a TV box at home has. */
    static void online() {
        // Registers 1 << 20, that is 1,048,576 blocks, as total, free and available for the files
        // directory.
        org.robolectric.shadows.ShadowStatFs.registerStats(context().getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        android.net.ConnectivityManager manager = context().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // The active NetworkInfo is a connected TYPE_WIFI too, so the older API and
        // NetworkCapabilities agree on the link.
        shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Keeps the home screen on its local catalog, without remote syncs or management. */
    static void localOnly() {
        // commit rather than apply, so the flag is on disk before the test continues.
        context().getSharedPreferences("tv123", Context.MODE_PRIVATE).edit().putBoolean("localCatalogOnly", true).commit();
    }
}
