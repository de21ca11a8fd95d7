/*
 * Robolectric tests that start MainActivity against served catalogs and check what the home screen
 * does over the network. They cover the managed catalog sync at start, from a header button and
 * after 61 seconds of main-looper time, the fallback when fleet management is off, and a custom
 * HTTPS catalog address. They also cover downloading an APK and handing it to the installer,
 * cancelling that download, per-tile update checks and the offer of a newer launcher. Each test
 * starts from box(), calls start() and usually served() before acting, so its assertions run on
 * the served catalog and not the bundled one.
 */
package br.com.tv123.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The home screen's jobs that talk to the stand-in servers of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class HomeNetworkTest {
    private MainActivity activity;

    /**
     * Runs before each test. commit() writes the update-setup flags synchronously, so they are in
     * place before start() builds the activity.
     */
    @Before
    public void box() {
        Device.online();
        // The automatic-update offer was already answered on this box.
        Device.context().getSharedPreferences("update-setup", Context.MODE_PRIVATE).edit().putBoolean("offered", true).putBoolean("completed", true).commit();
    }

    private SharedPreferences prefs(String name) {
        return Device.context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Creates, starts and resumes MainActivity, then reports window focus. It stores the activity
     * in the field that served(), tile() and the tests read, and returns the decor view for tag
     * lookups.
     */
    private View start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        return activity.getWindow().getDecorView();
    }

    /** Waits for the served catalog, which replaces the bundled one's TVzera tile. */
    private void served() {
        // Both conditions are needed: the aura tile alone is not enough, so the wait also requires
        // the Button1 tile to be gone.
        Device.until(() -> activity.getWindow().getDecorView().findViewWithTag("app-aura") != null
                && activity.getWindow().getDecorView().findViewWithTag("app-Button1") == null);
    }

    private View tile(String tag) {
        // The condition's result isn't kept, so the view is looked up again for the return value.
        Device.until(() -> activity.getWindow().getDecorView().findViewWithTag(tag) != null);
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private String dialogTitle() {
        // This is null before any alert dialog was shown. Returning an empty string lets
        // Device.until conditions call equals without a null check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void syncsTheManagedCatalogAtStartManuallyAndByPoll() {
        start();
        served();
        // The first sync stores the catalog as managed-catalog.json and exactly two entries under
        // files/media.
        assertTrue(new File(activity.getFilesDir(), "managed-catalog.json").isFile());
        assertEquals(2, new File(activity.getFilesDir(), "media").list().length);
        // The fleet's notice is shown once after a background sync.
        Device.until(() -> dialogTitle().equals("Novidades na TV123"));
        // The notice id is kept in the tv123 preferences under noticeSeen, which is how a notice
        // is shown only once.
        assertEquals("aviso-2026-12", prefs("tv123").getString("noticeSeen", ""));

        // Clicking header-1 is the manual sync path, and its end is observed through the update
        // dialog's title.
        activity.getWindow().getDecorView().findViewWithTag("header-1").performClick();
        Device.until(() -> dialogTitle().equals("Atualização da TV123"));

        // Resetting lastContact to 0 lets the wait below prove that a new contact happened.
        // Advancing the main looper by 61 seconds lets the poll fire without a manual action.
        prefs("fleet").edit().putLong("lastContact", 0).commit();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Device.until(() -> prefs("fleet").getLong("lastContact", 0) > 0);
    }

    @Test
    public void withoutManagementTheDefaultAddressFallsBackToTheOrigins() {
        // Fleet management is disabled before start(). The served catalog still arrives, but it is
        // saved as catalog.json and no managed file is written.
        prefs("fleet").edit().putBoolean("enabled", false).commit();
        start();
        served();
        assertFalse(new File(activity.getFilesDir(), "managed-catalog.json").exists());
        assertTrue(new File(activity.getFilesDir(), "catalog.json").isFile());
    }

    @Test
    public void aCustomHttpsAddressIsFetchedDirectly() throws Exception {
        // The marker file turns header-2's long press into the technician menu, whose item 0 is
        // the catalog address.
        Device.localOnly();
        assertTrue(PrepAccess.marker(Device.context()).createNewFile());
        start().findViewWithTag("header-2").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Device.until(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first EditText of the address dialog takes an HTTPS address. The positive button
        // then saves it.
        Device.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("https://catalog.example/launcher/loja.json");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        served();
        // The address is stored in catalogUrl, and the success toast is shown. No
        // managed-catalog.json appears, because the catalog came from the custom address.
        assertEquals("https://catalog.example/launcher/loja.json", prefs("tv123").getString("catalogUrl", ""));
        assertEquals("Catálogo atualizado.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.getFilesDir(), "managed-catalog.json").exists());
    }

    @Test
    public void openingAMissingEnabledAppDownloadsChecksAndHandsItToTheInstaller() {
        // The package manager is set to allow install requests before start(), so opening the
        // Button3 tile can reach the installer.
        shadowOf(Device.context().getPackageManager()).setCanRequestPackageInstalls(true);
        start();
        served();
        tile("app-Button3").performClick();
        // The installer is started for a result. The test waits for it, then checks request code
        // 80, a VIEW intent with the APK MIME type, and a content URI whose file name holds 64
        // lowercase hex digits.
        Device.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(80, install.requestCode);
        assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
        assertTrue(install.intent.getDataString().matches("content://br\\.com\\.tv123\\.launcher\\.apks/release-[a-f0-9]{64}\\.apk"));
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        // beginManual returns false while the install is pending. After the result it returns
        // true, and endManual releases it again for later tests.
        assertFalse(AutomaticUpdates.beginManual());

        // The package is installed at version 2 before the result arrives, so the confirmation
        // toast refers to an install the activity can find.
        Device.install("com.uplay.android.one", 2);
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null);
        assertEquals("Instalação confirmada no aparelho.", ShadowToast.getTextOfLatestToast());
        assertTrue(AutomaticUpdates.beginManual());
        AutomaticUpdates.endManual();
    }

    @Test
    public void cancellingADownloadStartsNoInstaller() {
        shadowOf(Device.context().getPackageManager()).setCanRequestPackageInstalls(true);
        start();
        served();
        tile("app-Button3").performClick();
        // The download's progress is found as the first ProgressDialog among all dialogs shown so
        // far.
        ProgressDialog progress = (ProgressDialog) org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof ProgressDialog).findFirst().get();
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.until(() -> !progress.isShowing());
        // Two more seconds of looper time would let a late completion start the installer, which
        // the next assertion rules out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // beginManual returning true shows that the cancelled download left no manual operation in
        // progress.
        assertTrue(AutomaticUpdates.beginManual());
        AutomaticUpdates.endManual();
    }

    @Test
    public void tileOptionsCheckForAnUpdate() {
        // Aura is installed at version 2 and passed through Device.signed. Its long-press menu has
        // three items, and item 1 runs the update check, which offers an update for version 2.
        Device.signed(Device.install("com.aurapro.tv", 2, Intent.CATEGORY_LAUNCHER));
        start();
        served();
        tile("app-aura").performLongClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, shadowOf(options).getItems().length);
        shadowOf(options).clickOnItem(1);
        assertEquals("Atualizar Aura Pro", dialogTitle());

        // After reinstalling at version 3, the same check reports everything up to date.
        Device.signed(Device.install("com.aurapro.tv", 3, Intent.CATEGORY_LAUNCHER));
        tile("app-aura").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Tudo atualizado", dialogTitle());
    }

    @Test
    public void aNewerLauncherInTheCatalogIsOffered() {
        // The launcher's own package info is passed through Device.signed before start(). The
        // catalog's newer launcher is then offered, and the fleet notice is not recorded as seen.
        Device.signed(shadowOf(Device.context().getPackageManager()).getInternalMutablePackageInfo(Device.context().getPackageName()));
        start();
        Device.until(() -> dialogTitle().equals("Atualize sua TV123"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("A versão 2.0 traz melhorias"));
        assertEquals("", prefs("tv123").getString("noticeSeen", ""));
    }
}
