/*
 * Runs the launcher's home screen: it loads an app catalog from one of three local sources, draws
 * it through PremiumLayout, and keeps it current with timed polls that fetch a newer catalog on a
 * single background worker and re-render on the main thread. Tapping a catalog entry opens the
 * installed package, or downloads, checks and hands its APK to the system installer. A
 * manual-update gate taken from AutomaticUpdates is held from download to installer result and
 * must be released on every exit path. The busy flag keeps catalog syncs, imports and downloads
 * from overlapping, and a launcher self-update prompt is re-evaluated every second while in front.
 */
package br.com.tv123.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.AtomicFile;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String DEFAULT_CATALOG_URL =
            "https://catalog.example/launcher/catalogo.json";
    private static final int CYAN = 0xFF50DCF5;
    private static final int WHITE = 0xFFF0F7FF;
    private static final int MUTED = 0xFFA3B5CD;
    /**
     * A single thread, so background jobs run one at a time in submission order; a QR refresh or
     * catalog sync queued behind a long download waits for it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler that drives every poll and the clock; onDestroy clears all of its
     * callbacks at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared with ApkCache.obtain so the Cancel button and onDestroy can stop a running download
     * from the main thread.
     */
    private final AtomicBoolean cancelDownload = new AtomicBoolean();

    private LinearLayout root;
    private Catalog catalog;
    private ProgressDialog progress;
    /**
     * An APK that passed validation and waits for the installer, possibly across a trip to the
     * install-permission screen.
     */
    private File pendingApk;
    private Catalog.Entry pendingEntry;
    /**
     * Package and version handed to the installer, kept until the request-80 result so the outcome
     * can be checked against what is actually installed.
     */
    private String pendingPackage;
    private long pendingVersion;
    private PremiumLayout premium;
    private RemoteAssets remoteAssets;
    private AlertDialog launcherUpdateDialog;
    private boolean alive = true;
    /**
     * Set on the main thread while a catalog sync, import or download runs; each of those refuses
     * to start while it is set.
     */
    private boolean busy;
    private boolean foreground;
    /**
     * True only while this activity holds AutomaticUpdates.beginManual; releaseUpdateGate uses it
     * so endManual is called once per successful beginManual.
     */
    private boolean manualUpdateGate;
    /**
     * Layout factor computed in render from screen size in dp against a 960x540 reference; used by
     * dpToPx and text.
     */
    private float scale = 1f;
    private Bitmap registrationImage;
    private boolean registrationLoading;
    /**
     * Refreshes the registration QR once a minute while in front; each run reschedules itself, so
     * onResume removes it before posting again.
     */
    private final Runnable registrationPoll = new Runnable() {
        @Override
        public void run() {
            if (!alive || !foreground) return;
            loadRegistrationQr();
            handler.postDelayed(this, 60_000);
        }
    };
    private void loadRegistrationQr() {
        // The flag stops a second fetch from being queued while one is still on the worker; it is
        // cleared in finally on the main thread even when the fetch throws.
        if (registrationLoading || !FleetManager.enabled(this)) return;
        registrationLoading = true;
        worker.execute(() -> {
            try {
                Bitmap image = RegistrationSession.image(RegistrationSession.link(this, false));
                runOnUiThread(() -> {
                    if (!alive) return;
                    registrationImage = image;
                    // The image is also kept in registrationImage so render can hand it to a
                    // freshly built layout.
                    if (premium != null) premium.registrationQr(registrationImage);
                });
            } catch (Exception ignored) {
            } finally {
                runOnUiThread(() -> registrationLoading = false);
            }
        });
    }
    /**
     * Called from every path that abandons a manual install; the flag makes repeated calls
     * harmless.
     */
    private void releaseUpdateGate() {
        if (manualUpdateGate) {
            manualUpdateGate = false;
            AutomaticUpdates.endManual();
        }
    }
    /**
     * sha256 of the launcher release currently offered in launcherUpdateDialog, used to tell
     * whether the open prompt is still the right one.
     */
    private String launcherUpdateHash;
    /**
     * Re-checks the self-update prompt every second so it appears once the window regains focus
     * and disappears when the offer no longer applies.
     */
    private final Runnable updatePromptPoll = new Runnable() {
        @Override
        public void run() {
            if (!alive || !foreground) return;
            showLauncherUpdate();
            handler.postDelayed(this, 1_000);
        }
    };
    /**
     * Posted with a delay in onResume so the automatic-update offer opens only after the home
     * screen has settled and only if still in front.
     */
    private final Runnable setupPrompt = () -> {
        if (alive && foreground && AutomaticUpdatesActivity.needsOffer(MainActivity.this)) {
            AutomaticUpdatesActivity.offer(MainActivity.this);
        }
    };
    private long lastFleetAttempt;
    /**
     * Wakes every 10 seconds but starts a sync at most once per 60 seconds, measured from
     * lastFleetAttempt; for example attempts at 0 s and 40 s leave the next one for the 60 s tick
     * or later.
     */
    private final Runnable fleetPoll = new Runnable() {
        @Override
        public void run() {
            if (!alive || !foreground) return;
            if (!busy && FleetManager.enabled(MainActivity.this)
                    && SystemClock.elapsedRealtime() - lastFleetAttempt >= 60_000) {
                lastFleetAttempt = SystemClock.elapsedRealtime();
                syncCatalog(false, false);
            }
            handler.postDelayed(this, 10_000);
        }
    };
    private long lastCatalogAttempt;
    private final Runnable catalogPoll = new Runnable() {
        @Override
        public void run() {
            if (!alive || !foreground) return;
            // Syncs only when the window has focus or the update prompt is what took it, so
            // catalogs are not swapped under other dialogs; refreshSeconds of 300 means a sync
            // once 300 000 ms have passed since lastCatalogAttempt.
            if (catalog != null && !busy && !catalogUrl().isEmpty()
                    && (getWindow().getDecorView().hasWindowFocus() || launcherUpdateDialog != null)
                    && SystemClock.elapsedRealtime() - lastCatalogAttempt
                    >= catalog.presentation.refreshSeconds * 1_000L) {
                syncCatalog(false, false);
            }
            handler.postDelayed(this, 1_000);
        }
    };

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        remoteAssets = new RemoteAssets(this);
        // Queued first on the single worker, so it runs before the audit and the initial catalog
        // fetch queued below.
        worker.execute(() -> AutomaticUpdates.recoverSelf(this, false));
        try {
            catalog = loadCatalog();
        } catch (Exception exception) {
            // Leaves root and premium null; onResume then skips rendering and the polls find no
            // catalog to refresh.
            fatal(exception);
            return;
        }
        render();
        handler.post(clockTick);
        FleetJob.schedule(this);
        worker.execute(() -> PrepAudit.verify(this));
        // An empty URL means local-only mode, in which no remote fetch is made.
        if (!catalogUrl().isEmpty()) syncCatalog(false, false);
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("tv123", MODE_PRIVATE);
    }

    /**
     * Returns an empty string when local-only mode is on, which every caller treats as "no remote
     * catalog"; otherwise the saved URL, falling back to the built-in default.
     */
    private String catalogUrl() {
        return prefs().getBoolean("localCatalogOnly", false)
                ? "" : prefs().getString("catalogUrl", DEFAULT_CATALOG_URL);
    }

    /**
     * Tries the fleet-managed catalog (only when fleet management is on and its file exists), then
     * the last saved catalog, then the one bundled in assets; errors in the first two fall through
     * silently, while a failure reading the bundled copy reaches onCreate.
     */
    private Catalog loadCatalog() throws Exception {
        File managed = new File(getFilesDir(), "managed-catalog.json");
        if (FleetManager.enabled(this) && managed.isFile()) {
            try {
                Catalog enrolled = FleetManager.cached(this);
                remoteAssets.prepareLocal(enrolled);
                return enrolled;
            } catch (Exception ignored) { }
        }

        File external = new File(getFilesDir(), "catalog.json");
        if (external.isFile()) {
            try (InputStream stream = new FileInputStream(external)) {
                Catalog loaded = Catalog.parse(Transfer.readText(stream));
                // A saved catalog without a configured presentation is skipped so the bundled one
                // is used instead.
                if (!loaded.presentationConfigured) throw new IOException("Catálogo visual antigo.");
                remoteAssets.prepareLocal(loaded);
                return loaded;
            } catch (Exception ignored) { }
        }
        try (InputStream stream = getAssets().open("catalog.json")) {
            Catalog loaded = Catalog.parse(Transfer.readText(stream));
            remoteAssets.prepareLocal(loaded);
            return loaded;
        }
    }

    /**
     * AtomicFile writes to a side file and swaps it in on finishWrite, so a failed write leaves
     * the previous catalog.json intact; failWrite is only possible once startWrite returned a
     * stream.
     */
    private void saveCatalog(String json) throws Exception {
        AtomicFile file = new AtomicFile(new File(getFilesDir(), "catalog.json"));
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(json.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (Exception exception) {
            if (stream != null) file.failWrite(stream);
            throw exception;
        }
    }

    /**
     * Example: 20 dp at density 2.0 and scale 1.5 gives round(20 × 2.0 × 1.5) = 60 px.
     */
    private int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density * scale);
    }

    private TextView text(String value, float sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp * scale);
        view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        return view;
    }

    private LinearLayout box(boolean vertical) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * Negative arguments pass through unchanged so the LayoutParams constants MATCH_PARENT (-1)
     * and WRAP_CONTENT (-2) can be given instead of a dp size.
     */
    private LinearLayout.LayoutParams size(int widthDp, int heightDp) {
        return new LinearLayout.LayoutParams(widthDp < 0 ? widthDp : dpToPx(widthDp),
                heightDp < 0 ? heightDp : dpToPx(heightDp));
    }

    /**
     * Rebuilds the whole screen from the current catalog, keeping the banner position and the
     * focused view by tag; the old layout is stopped before the new one replaces it.
     */
    private void render() {
        // The focused view's tag is read before setContentView discards the old views, so the
        // matching view in the new tree can be found.
        String focusedTag = getCurrentFocus() == null || getCurrentFocus().getTag() == null
                ? null : String.valueOf(getCurrentFocus().getTag());
        int backdrop = premium == null ? 0 : premium.bannerIndex();
        if (premium != null) premium.stop();
        premium = new PremiumLayout(this, new PremiumLayout.Host() {
            @Override public void settings() { safeStart(new Intent(Settings.ACTION_SETTINGS)); }
            @Override public void management() { MainActivity.this.settings(); }
            @Override public void network() { safeStart(new Intent(Settings.ACTION_WIFI_SETTINGS)); }
            @Override public void update() { syncCatalog(true, true); }
            @Override public void store() {
                launch(info("com.android.vending") == null ? null : "com.android.vending");
            }
            @Override public void apps() { allApps(); }
            @Override public void registration() { safeStart(new Intent(MainActivity.this, RegistrationActivity.class)); }
            @Override public void open(String id) {
                Catalog.Entry entry = find(id);
                if (entry != null) openEntry(entry);
            }
            @Override public void options(String id) {
                Catalog.Entry entry = find(id);
                if (entry != null) entryOptions(entry);
            }
        }, backdrop, catalog, remoteAssets);
        root = premium;
        setContentView(root);
        if (registrationImage != null) premium.registrationQr(registrationImage);

        DisplayMetrics display = getResources().getDisplayMetrics();
        // Example: a 1920x1080 screen at density 2.0 is 960x540 dp, giving scale 1.0; 1280x720 at
        // density 1.0 gives min(1.333, 1.333) = 1.333.
        scale = Math.min(display.widthPixels / display.density / 960f,
                display.heightPixels / display.density / 540f);
        View retained = focusedTag == null ? null : root.findViewWithTag(focusedTag);
        if (retained != null) {
            // Posted so focus is requested after the new tree has been laid out.
            root.post(retained::requestFocusFromTouch);
        } else {
            root.requestFocus();
        }
        root.post(() -> {
            // Also posted, and skipped if the activity was destroyed before the post ran.
            if (premium != null && alive) premium.start();
        });
    }

    /**
     * Linear scan of the current catalog; returns null when no entry has that id, which callers
     * treat as a no-op.
     */
    private Catalog.Entry find(String id) {
        for (Catalog.Entry entry : catalog.apps) if (id.equals(entry.id)) return entry;
        return null;
    }

    /**
     * Ticks every second for the life of the activity, including while paused; only onDestroy's
     * removeCallbacksAndMessages stops it.
     */
    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            if (!alive) return;
            updateClock();
            handler.postDelayed(this, 1000);
        }
    };

    private void updateClock() {
        if (premium != null) premium.updateClock();
    }

    private void updateStatus() {
    }

    /**
     * Any failure, including a package that is not installed, yields null, so callers use a null
     * result as "not installed".
     */
    private PackageInfo info(String packageName) {
        try {
            return getPackageManager().getPackageInfo(packageName, signingFlags());
        } catch (Exception exception) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private int signingFlags() {
        int flags = PackageManager.GET_SIGNATURES;
        // From API 28 the signing-certificate data is requested as well, which signer reads
        // through signingInfo.
        if (Build.VERSION.SDK_INT >= 28) flags |= PackageManager.GET_SIGNING_CERTIFICATES;
        return flags;
    }

    @SuppressWarnings("deprecation")
    private long version(PackageInfo info) {
        // A missing package counts as version 0, so any published versionCode above 0 compares as
        // newer.
        if (info == null) return 0;
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Checks the catalog's package first and then each alternative in listed order, returning the
     * first one installed or null.
     */
    private String installedPackage(Catalog.Entry entry) {
        if (info(entry.packageName) != null) return entry.packageName;
        for (String alternative : entry.alternatives) {
            if (info(alternative) != null) return alternative;
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private String signer(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length != 1) {
            throw new IllegalArgumentException(
                    "Este APK exige uma assinatura única reconhecida.");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return ReleasePolicy.hex(digest.digest(signatures[0].toByteArray()));
    }

    private void launch(String packageName) {
        if (packageName == null) {
            message("Aplicativo não instalado",
                    "Publique uma versão no catálogo da TV123 para habilitar a instalação.");
            return;
        }
        // The leanback (TV) launch intent is preferred; the regular launcher intent is the
        // fallback for packages that only declare that.
        Intent intent = getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
        if (intent == null) intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) message("Não foi possível abrir",
                "Este aplicativo não possui uma tela inicial disponível.");
        else safeStart(intent);
    }

    private void openEntry(Catalog.Entry entry) {
        // While an automatic update of this package is in the "started" state, opening is refused
        // so the app is not launched mid-install.
        if ("started".equals(AutomaticUpdates.state(this, entry.packageName))) {
            toast("Este aplicativo está atualizando. Aguarde a conferência.");
            return;
        }
        String installed = installedPackage(entry);
        if (installed != null) launch(installed);
        else if (entry.enabled) download(entry);
        else message(entry.label, "O app ainda não está instalado. Cadastre o APK "
                + "e publique uma versão no catálogo TV123 em Ajustes.");
    }

    /**
     * Menu indexes are 0 open or install, 1 check for update, and 2 app details; item 2 only
     * exists when a package is installed, so installed is never null there.
     */
    private void entryOptions(Catalog.Entry entry) {
        String installed = installedPackage(entry);
        ArrayList<String> choices = new ArrayList<>();
        choices.add(installed == null ? "Instalar" : "Abrir");
        choices.add("Verificar atualização");
        if (installed != null) choices.add("Informações do app");
        new AlertDialog.Builder(this)
                .setTitle(entry.label)
                .setItems(choices.toArray(new String[0]), (dialog, choice) -> {
                    if (choice == 0) openEntry(entry);
                    else if (choice == 1) offerInstall(entry);
                    else safeStart(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + installed)));
                })
                .setNegativeButton("Voltar", null)
                .show();
    }

    /**
     * Checks run in order: published, API level, ABI, package identity, version; the first failing
     * one shows its message and stops.
     */
    private void offerInstall(Catalog.Entry entry) {
        if (!entry.enabled) {
            message("Versão não publicada", "O catálogo ainda não tem um APK validado para " + entry.label + ".");
            return;
        }
        if (Build.VERSION.SDK_INT < entry.minSdk) {
            message("Android incompatível", "Esta versão exige Android API " + entry.minSdk + " ou superior.");
            return;
        }
        if (!compatible(entry)) {
            message("Versão incompatível", "Esta versão do aplicativo não é compatível com este aparelho.");
            return;
        }
        PackageInfo installed = info(entry.packageName);
        String existing = installedPackage(entry);
        // The primary package is absent but an alternative is installed; installing the primary
        // would add a second app, so the offer stops here.
        if (installed == null && existing != null) {
            message("Pacotes diferentes", "O app instalado usa outro pacote. Publique uma versão "
                    + "específica para " + existing + ". Nenhum app foi removido.");
            return;
        }
        if (installed != null && version(installed) >= entry.versionCode) {
            message("Tudo atualizado", entry.label + " já está na versão publicada ou em uma versão mais recente.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle((installed == null ? "Instalar " : "Atualizar ") + entry.label)
                .setMessage("Versão " + entry.versionName + ". O Android pedirá a confirmação da instalação. "
                        + "Os dados do app serão preservados.")
                .setPositiveButton("Continuar", (dialog, item) -> download(entry))
                .setNegativeButton("Voltar", null)
                .show();
    }

    /**
     * Repeats the publish, compatibility and version checks because openEntry and the launcher
     * update prompt call it without going through offerInstall.
     */
    private void download(Catalog.Entry entry) {
        if (!entry.enabled || !compatible(entry)) {
            message("Versão incompatível", "Este APK não está publicado para o Android/CPU deste aparelho.");
            return;
        }
        PackageInfo installed = info(entry.packageName);
        if (installed != null && version(installed) >= entry.versionCode) {
            message("Tudo atualizado", entry.label + " já está na versão publicada ou em uma versão mais recente.");
            return;
        }
        if (busy) {
            toast("Uma operação já está em andamento.");
            return;
        }
        // From here on the manual gate is held; every exit below either releases it or passes it
        // on to installPending.
        if (!AutomaticUpdates.beginManual()) {
            toast("Uma atualização está sendo conferida. Aguarde.");
            return;
        }
        manualUpdateGate = true;
        busy = true;
        cancelDownload.set(false);
        progress = new ProgressDialog(this);
        progress.setTitle(entry.label);
        progress.setMessage(ApkCache.file(this, entry).isFile()
                ? "APK pronto, preparando instalação" : "Conferindo arquivo do aplicativo…");
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar", (dialog, item) -> {
            cancelDownload.set(true);
            toast("Cancelando operação…");
        });
        progress.show();
        worker.execute(() -> {
            try {
                // Progress callbacks arrive on the worker and are moved to the main thread;
                // example 5 242 880 of 20 971 520 bytes shows 25%, and with an unknown total 3 145
                // 728 bytes shows 3 MB.
                File file = ApkCache.obtain(this, entry, (done, total) -> runOnUiThread(() -> {
                    if (alive && progress != null) {
                        progress.setTitle("Baixando " + entry.label);
                        progress.setMessage(total > 0 ? done * 100 / total + "%" : (done / 1048576) + " MB");
                    }
                }), cancelDownload, () -> runOnUiThread(() -> {
                    if (alive && progress != null) {
                        progress.setTitle(entry.label);
                        progress.setMessage("APK pronto, preparando instalação");
                    }
                }));
                // obtain may return normally after a cancel, so the flag is checked here and
                // turned into an exception to reach the cancel path.
                if (cancelDownload.get()) throw new IOException("Operação cancelada.");
                runOnUiThread(() -> {
                    if (alive && progress != null) {
                        progress.setTitle(entry.label);
                        progress.setMessage("APK pronto, preparando instalação");
                    }
                });
                // Runs on the worker; a rejected archive throws into the catch below, which
                // releases the gate and reports the reason.
                validateApk(file, entry);
                runOnUiThread(() -> {
                    busy = false;
                    dismissProgress();
                    // A cancel pressed after validation finished still wins here, and the gate is
                    // released because no install will start.
                    if (!alive || cancelDownload.get()) {
                        releaseUpdateGate();
                        return;
                    }
                    pendingApk = file;
                    pendingEntry = entry;
                    installPending();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    releaseUpdateGate();
                    busy = false;
                    dismissProgress();
                    if (!alive) return;
                    if (cancelDownload.get()) toast("Operação cancelada.");
                    else message("Não foi possível preparar o APK", readable(exception));
                });
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void validateApk(File file, Catalog.Entry entry) throws Exception {
        PackageInfo archive = getPackageManager()
                .getPackageArchiveInfo(file.getAbsolutePath(), signingFlags());
        if (archive == null) throw new IOException("O arquivo recebido não é um APK válido.");
        PackageInfo installed = info(entry.packageName);
        String installedSigner = installed == null ? null : signer(installed);
        ReleasePolicy.archive(entry.packageName, archive.packageName, entry.versionCode,
                version(archive), entry.signer, signer(archive),
                version(installed), installedSigner);
    }

    /**
     * Hands the validated pending APK to the system installer; it re-takes the manual gate when it
     * was released, for example while the user visited the install-permission screen.
     */
    private void installPending() {
        if (pendingApk == null || pendingEntry == null) return;
        if (!manualUpdateGate) {
            if (!AutomaticUpdates.beginManual()) {
                toast("Aguarde a atualização em conferência.");
                return;
            }
            manualUpdateGate = true;
        }
        // From Android O the app needs the "install unknown apps" grant; the gate is released
        // while the user decides, and onResume retries installPending once the grant is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getPackageManager().canRequestPackageInstalls()) {
            releaseUpdateGate();
            new AlertDialog.Builder(this)
                    .setTitle("Permitir instalações pela TV123")
                    .setMessage("Na próxima tela, permita instalar apps desta origem. Depois volte "
                            + "para confirmar a instalação.")
                    .setPositiveButton("Abrir permissão", (dialog, item) -> safeStart(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName()))))
                    .setNegativeButton("Agora não", (dialog, item) -> { pendingApk = null; pendingEntry = null; releaseUpdateGate(); })
                    .setOnCancelListener(dialog -> { pendingApk = null; pendingEntry = null; releaseUpdateGate(); })
                    .show();
            return;
        }
        try {
            // The file is checked again right before handing it over, since time may have passed
            // since download.
            validateApk(pendingApk, pendingEntry);
            Uri uri = Uri.parse("content://br.com.tv123.launcher.apks/"
                    + pendingApk.getName());
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData carries the same URI so the read grant from FLAG_GRANT_READ_URI_PERMISSION
            // applies to it.
            intent.setClipData(ClipData.newRawUri("TV123 APK", uri));
            pendingPackage = pendingEntry.packageName;
            pendingVersion = pendingEntry.versionCode;
            // Request code 80 is matched in onActivityResult, which confirms the install and
            // releases the gate.
            startActivityForResult(intent, 80);
            pendingApk = null;
            pendingEntry = null;
        } catch (Exception exception) {
            releaseUpdateGate();
            pendingApk = null;
            pendingEntry = null;
            message("Instalação não iniciada", readable(exception));
        }
    }

    /**
     * manual shows progress and errors to the user; requestedUpdate, after a successful sync, goes
     * on to the update check instead of a plain confirmation toast.
     */
    private void syncCatalog(boolean manual, boolean requestedUpdate) {
        String url = catalogUrl();
        if (url.isEmpty()) {
            if (manual) {
                new AlertDialog.Builder(this)
                        .setTitle("Seu catálogo TV123")
                        .setMessage("Defina o endereço HTTPS do catálogo para gerenciar versões dos apps. Os atalhos instalados já funcionam.")
                        .setPositiveButton("Configurar", (d, w) -> configureCatalog())
                        .setNeutralButton("Ver versões locais", (d, w) -> updates())
                        .setNegativeButton("Voltar", null)
                        .show();
            }
            return;
        }
        if (busy) {
            if (manual) toast("Aguarde a operação atual.");
            return;
        }
        busy = true;
        // Stamped before the fetch starts so catalogPoll waits a full refresh interval even when
        // the fetch fails.
        lastCatalogAttempt = SystemClock.elapsedRealtime();
        if (manual) toast("Consultando catálogo TV123…");
        worker.execute(() -> {
            try {
                String json;
                // The default address is fetched through FleetManager; any other address is
                // fetched directly by Transfer.
                if (DEFAULT_CATALOG_URL.equals(url)) {
                    json = FleetManager.catalog(this, manual);
                } else {
                    json = Transfer.catalog(url);
                }
                Catalog newer = Catalog.parse(json);
                if (!newer.presentationConfigured) {
                    throw new IOException("Catálogo sem configuração visual compatível.");
                }
                // A catalog whose assets are not all ready counts as changed, so assets are
                // prepared again even when the fingerprint matches.
                boolean catalogChanged = !newer.fingerprint.equals(catalog.fingerprint)
                        || !remoteAssets.remoteReady(newer);
                if (catalogChanged) {
                    // Assets are prepared before the JSON is saved, so a failed asset download
                    // leaves both the saved and the shown catalog unchanged.
                    remoteAssets.prepare(newer);
                    saveCatalog(json);
                }
                runOnUiThread(() -> {
                    busy = false;
                    if (alive) {
                        if (catalogChanged) {
                            catalog = newer;
                            remoteAssets.keep(catalog);
                            render();
                        }
                        FleetJob.schedule(MainActivity.this);
                        showLauncherUpdate();
                        // A pending launcher update takes priority; no toast or fleet notice is
                        // shown on top of its prompt.
                        if (launcherUpdate() != null) return;
                        if (requestedUpdate) updates();
                        else if (manual) toast("Catálogo atualizado.");
                        else showFleetNotice();
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    busy = false;
                    // Background syncs fail silently; only a manual one reports, and the previous
                    // catalog stays in use either way.
                    if (alive && manual) message("Catálogo indisponível", readable(exception)
                            + "\nO último catálogo e seus apps foram mantidos.");
                });
            }
        });
    }

    /**
     * Asks LauncherUpdate for a catalog entry that upgrades this launcher on this device, given
     * its package, installed version, signer, API level and ABIs; any exception, including a
     * signer error, means no update.
     */
    private Catalog.Entry launcherUpdate() {
        try {
            PackageInfo installed = info(getPackageName());
            return installed == null ? null : LauncherUpdate.available(catalog,
                    getPackageName(), version(installed), signer(installed),
                    Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The fields are cleared before dismiss, so the dialog's own dismiss listener finds them
     * already reset.
     */
    private void dismissLauncherUpdate() {
        AlertDialog dialog = launcherUpdateDialog;
        launcherUpdateDialog = null;
        launcherUpdateHash = null;
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Keeps at most one update prompt open: it is left alone while it still matches the available
     * release, replaced when the release hash differs, and removed when the launcher updates
     * itself automatically.
     */
    private void showLauncherUpdate() {
        if (!alive || !foreground || isFinishing()) return;
        // Nothing is shown while the automatic-update offer is still due, so the two prompts never
        // compete.
        if (AutomaticUpdatesActivity.needsOffer(this)) return;
        if (AutomaticUpdates.selfAutomatic(this)) {
            dismissLauncherUpdate();
            return;
        }
        Catalog.Entry entry = launcherUpdate();
        if (launcherUpdateDialog != null) {
            if (entry != null && entry.sha256.equals(launcherUpdateHash)) return;
            dismissLauncherUpdate();
        }
        // Not shown during a download or while an APK waits for install, nor when another window
        // has focus; updatePromptPoll retries a second later.
        if (entry == null || busy || pendingApk != null) return;
        if (!getWindow().getDecorView().hasWindowFocus()) return;

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Atualize sua TV123")
                .setMessage("A versão " + entry.versionName + " traz melhorias para a TV123.\n\n"
                        + "Para continuar, selecione Atualizar agora e confirme Instalar na próxima "
                        + "tela. Seus aplicativos e configurações serão mantidos.")
                .setPositiveButton("Atualizar agora", (d, which) -> download(entry))
                .setCancelable(false)
                .create();
        launcherUpdateDialog = dialog;
        launcherUpdateHash = entry.sha256;
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(dismissed -> {
            // The identity check keeps a late dismiss of a replaced dialog from clearing the state
            // of the newer one.
            if (launcherUpdateDialog == dialog) {
                launcherUpdateDialog = null;
                launcherUpdateHash = null;
            }
        });
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
    }

    /**
     * Shows the fleet notice at most once per id, only inside its time window and only when this
     * window has focus.
     */
    private void showFleetNotice() {
        if (!foreground || !getWindow().getDecorView().hasWindowFocus()) return;
        try {
            JSONObject notice = FleetManager.notice(this);
            String id = notice.optString("id");
            long now = System.currentTimeMillis() / 1000;
            // Times are epoch seconds; end 0 means no end. With start 1000, end 2000 and now 1500
            // it is shown; at now 2000 it has expired.
            if (id.isEmpty() || notice.optLong("start") > now
                    || notice.optLong("end") > 0 && now >= notice.optLong("end")
                    || id.equals(prefs().getString("noticeSeen", ""))) return;
            if (notice.optString("title").isEmpty() && notice.optString("text").isEmpty()) return;
            // Recorded as seen before it is displayed, so it is not shown again even if the dialog
            // is never confirmed.
            prefs().edit().putString("noticeSeen", id).apply();
            new AlertDialog.Builder(this)
                    .setTitle(notice.optString("title", "TV123"))
                    .setMessage(notice.optString("text"))
                    .setPositiveButton("Entendi", null)
                    .show();
        } catch (Exception ignored) { }
    }

    private void updates() {
        if (launcherUpdate() != null) {
            showLauncherUpdate();
            return;
        }
        message("Atualização da TV123",
                "Nenhuma nova atualização compatível da TV123 está disponível no momento.");
    }

    /**
     * An empty ABI list means any CPU; otherwise one of the device's supported ABIs must be
     * listed.
     */
    private boolean compatible(Catalog.Entry entry) {
        if (Build.VERSION.SDK_INT < entry.minSdk) return false;
        if (entry.abis.isEmpty()) return true;
        for (String abi : Build.SUPPORTED_ABIS) {
            if (entry.abis.contains(abi)) return true;
        }
        return false;
    }

    private void settings() {
        // Users without PrepAccess see the short menu; the longer one adds catalog address,
        // import, home-screen and preparation options.
        boolean technician = PrepAccess.allowed(this);
        if (!technician) {
            String[] simple = {
                    "Atualizar TV123", "Configurar TV123",
                    "Configurações do Android", "Todos os aplicativos", "Sobre TV123", "Atualizações automáticas"
            };
            new AlertDialog.Builder(this)
                    .setTitle("Ajustes TV123")
                    .setItems(simple, (d, choice) -> {
                        // Choice 4, "Sobre", reaches the final else branch.
                        if (choice == 0) syncCatalog(true, true);
                        else if (choice == 1) safeStart(new Intent(this, LauncherSetupActivity.class));
                        else if (choice == 2) safeStart(new Intent(Settings.ACTION_SETTINGS));
                        else if (choice == 3) allApps();
                        else if (choice == 5) safeStart(new Intent(this, AutomaticUpdatesActivity.class));
                        else {
                            PackageInfo self = info(getPackageName());
                            message("TV123 " + (self == null ? "" : self.versionName),
                                    "Aplicativos e aparência gerenciados pela TV123.");
                        }
                    })
                    .setNegativeButton("Voltar", null)
                    .show();
            return;
        }
        ArrayList<String> choices = new ArrayList<>(Arrays.asList(
                "Endereço do catálogo TV123",
                "Importar catálogo de um arquivo",
                "Atualização da TV123",
                "Definir como tela inicial",
                "Configurações do Android",
                "Todos os aplicativos"));
        if (technician) choices.add("Preparar aparelho TV123");
        choices.add("Atualizações automáticas");
        choices.add("Sobre TV123");
        new AlertDialog.Builder(this)
                .setTitle("Ajustes TV123")
                .setItems(choices.toArray(new String[0]), (dialog, which) -> {
                    String choice = choices.get(which);
                    // Matched by label before the index switch, since the list grows with optional
                    // items and its position is not fixed.
                    if ("Atualizações automáticas".equals(choice)) {
                        safeStart(new Intent(this, AutomaticUpdatesActivity.class));
                        return;
                    }
                    switch (which) {
                        case 0: configureCatalog(); break;
                        case 1:
                            safeStartForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 70);
                            break;
                        case 2: updates(); break;
                        case 3: safeStart(new Intent(Settings.ACTION_HOME_SETTINGS)); break;
                        case 4: safeStart(new Intent(Settings.ACTION_SETTINGS)); break;
                        case 5: allApps(); break;
                        // Without technician access this case falls through to default, which
                        // shows the About message.
                        case 6:
                            if (technician) { safeStart(new Intent(this, PrepActivity.class)); break; }
                        default:
                            PackageInfo self = info(getPackageName());
                            message("TV123 " + (self == null ? "" : self.versionName),
                                    "Aplicativo TV123.\nCatálogo de aplicativos e aparência gerenciados pela TV123.");
                            break;
                    }
                })
                .setNegativeButton("Voltar", null)
                .show();
    }

    /**
     * Lets the user enter a catalog address, validated by ReleasePolicy.https, or switch to
     * local-only mode.
     */
    private void configureCatalog() {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        field.setText(catalogUrl());
        field.setHint("https://seu-dominio/catalogo.json");
        LinearLayout content = box(true);
        content.setPadding(dpToPx(20), dpToPx(8), dpToPx(20), 0);
        content.addView(field);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Catálogo TV123")
                .setMessage("Use um endereço sob seu controle. O catálogo define quais APKs poderão ser instalados.")
                .setView(content)
                .setPositiveButton("Salvar", null)
                .setNeutralButton("Usar catálogo local", (d, which) -> {
                    // Local-only mode removes the saved URL, so catalogUrl returns empty and no
                    // poll or sync fetches remotely.
                    prefs().edit().remove("catalogUrl").putBoolean("localCatalogOnly", true).apply();
                    updateStatus();
                    toast("Consulta remota desativada. Catálogo atual mantido.");
                })
                .setNegativeButton("Voltar", null)
                .create();
        // The positive button's listener is replaced after show so an invalid address keeps the
        // dialog open with an error on the field instead of closing it.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(clicked -> {
                    try {
                        String value = ReleasePolicy.https(field.getText().toString().trim());
                        prefs().edit().putString("catalogUrl", value)
                                .putBoolean("localCatalogOnly", false).apply();
                        dialog.dismiss();
                        syncCatalog(true, false);
                    } catch (Exception exception) {
                        field.setError(readable(exception));
                    }
                }));
        dialog.show();
    }

    private void allApps() {
        safeStart(new Intent(this, AppsActivity.class));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 70 is the file picker from the technician menu; a cancelled pick has no data and
        // is ignored.
        if (requestCode == 70 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            if (busy) {
                toast("Aguarde a operação atual.");
                return;
            }
            Uri uri = data.getData();
            busy = true;
            worker.execute(() -> {
                try (InputStream stream = getContentResolver().openInputStream(uri)) {
                    String json = Transfer.readText(stream);
                    Catalog imported = Catalog.parse(json);
                    // Assets are prepared and the file saved on the worker before the catalog is
                    // swapped in on the main thread.
                    remoteAssets.prepare(imported);
                    saveCatalog(json);
                    runOnUiThread(() -> {
                        busy = false;
                        if (alive) {
                            catalog = imported;
                            remoteAssets.keep(catalog);
                            // An imported catalog turns on local-only mode so the next remote sync
                            // does not replace it.
                            prefs().edit().remove("catalogUrl")
                                    .putBoolean("localCatalogOnly", true).apply();
                            render();
                            toast("Catálogo importado. Consulta remota desativada.");
                        }
                    });
                } catch (Exception exception) {
                    runOnUiThread(() -> {
                        busy = false;
                        if (alive) message("Arquivo inválido", readable(exception));
                    });
                }
            });
        }
        if (requestCode == 80) {
            PackageInfo installed = pendingPackage == null ? null : info(pendingPackage);
            // Only an exact match with the version handed to the installer counts as installed; a
            // cancelled install leaves the old version and reports cancellation.
            boolean confirmed = installed != null && version(installed) == pendingVersion;
            toast(confirmed
                    ? "Instalação confirmada no aparelho."
                    : "Instalação cancelada ou ainda não concluída. Os dados existentes foram mantidos.");
            releaseUpdateGate();
            pendingPackage = null;
            if (catalog != null) render();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each poll reschedules itself, so removing before posting keeps a single copy of each
        // running after repeated resumes.
        handler.removeCallbacks(registrationPoll);
        handler.post(registrationPoll);
        foreground = true;
        FleetManager.foreground = true;
        handler.removeCallbacks(setupPrompt);
        handler.postDelayed(setupPrompt, 750);
        handler.removeCallbacks(catalogPoll);
        handler.post(catalogPoll);
        handler.removeCallbacks(fleetPoll);
        handler.post(fleetPoll);
        handler.removeCallbacks(updatePromptPoll);
        handler.postDelayed(updatePromptPoll, 500);
        // A failed catalog load leaves root null and skips rendering.
        if (catalog != null && root != null) {
            render();
            // Returning from the install-permission screen: install if the grant was given,
            // otherwise drop the pending APK and release the gate.
            if (pendingApk != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (getPackageManager().canRequestPackageInstalls()) installPending();
                else {
                    pendingApk = null;
                    pendingEntry = null;
                    releaseUpdateGate();
                    toast("Permissão não concedida. O APK continua guardado para uma nova tentativa manual.");
                }
            }
        }
        if (AutomaticUpdates.enabled(this)) FleetJob.schedule(this);
    }

    @Override
    protected void onPause() {
        // Releases the gate when an APK waits, no installer was started and no download is
        // running.
        if (pendingApk != null && pendingPackage == null && !busy) releaseUpdateGate();
        foreground = false;
        FleetManager.foreground = false;
        handler.removeCallbacks(registrationPoll);
        handler.removeCallbacks(fleetPoll);
        handler.removeCallbacks(catalogPoll);
        handler.removeCallbacks(updatePromptPoll);
        dismissLauncherUpdate();
        // The layout is stopped while hidden; the next onResume builds a new one through render.
        if (premium != null) premium.stop();
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint() {
        AutomaticUpdates.userLeaving(this);
        super.onUserLeaveHint();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // When focus is on the root or nowhere, D-pad keys move it to the view tagged "header-2",
        // and center also clicks it, so the remote never gets stuck.
        if (event.getAction() == KeyEvent.ACTION_DOWN && root != null
                && (getCurrentFocus() == root || getCurrentFocus() == null)
                && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_DPAD_CENTER)) {
            View sidebar = root.findViewWithTag("header-2");
            if (sidebar != null) {
                sidebar.requestFocusFromTouch();
                if (key == KeyEvent.KEYCODE_DPAD_CENTER) sidebar.performClick();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // The launcher is the home screen, so Back is ignored.
    }

    /**
     * The cancel flag and shutdownNow stop background work; with alive false, any main-thread
     * callback still delivered returns without touching the UI.
     */
    @Override
    protected void onDestroy() {
        releaseUpdateGate();
        alive = false;
        if (premium != null) premium.stop();
        cancelDownload.set(true);
        // A null token removes every poll and the clock tick in one call.
        handler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        dismissLauncherUpdate();
        dismissProgress();
        super.onDestroy();
    }

    private void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * A missing target activity shows a message instead of crashing the launcher.
     */
    private void safeStart(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception exception) {
            message("Opção indisponível", "Este aparelho não oferece essa tela. Use as configurações do Android.");
        }
    }

    private void safeStartForResult(Intent intent, int request) {
        try {
            startActivityForResult(intent, request);
        } catch (Exception exception) {
            message("Opção indisponível", "Este aparelho não oferece um seletor de arquivos. Configure o endereço HTTPS do catálogo.");
        }
    }

    /**
     * Toasts and dialogs are skipped after onDestroy, since worker callbacks can still arrive on
     * the main thread then.
     */
    private void toast(String text) {
        if (alive) Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void message(String title, String body) {
        if (!alive) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Exceptions without a message get a generic text so dialogs never show an empty body.
     */
    private String readable(Exception exception) {
        return exception.getMessage() == null
                ? "Não foi possível concluir a operação." : exception.getMessage();
    }

    private void fatal(Exception exception) {
        message("Não foi possível carregar o catálogo", readable(exception));
    }
}
