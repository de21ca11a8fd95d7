/*
 * Robolectric tests of MainActivity with the catalog kept local. They cover the bundled catalog's
 * tiles and header buttons, D-pad focus and Back, launching an installed tile or explaining a
 * missing one, and the plain and technician menus behind header-2's long press. They also cover
 * the catalog-address dialog's validation and local-mode switch, and importing a catalog file
 * through the document picker. Device.localOnly() runs before every test, and the technician tests
 * create the PrepAccess marker file before calling menu().
 */
package br.com.tv123.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void localCatalog() {
        Device.localOnly();
    }

    /**
     * Builds and resumes MainActivity and keeps it in the activity field. It passes Device.until a
     * condition that is already true before returning the decor view.
     */
    private View start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.until(() -> true);
        return activity.getWindow().getDecorView();
    }

    /**
     * Each call starts a new activity, so a test that calls it twice reads the second activity's
     * menu. The items are turned into plain strings for index checks.
     */
    private String[] menu() {
        start().findViewWithTag("header-2").performLongClick();
        return Arrays.stream(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems())
                .map(CharSequence::toString).toArray(String[]::new);
    }

    @Test
    public void startsFromBundledCatalogWithTilesAndHeaderButtons() {
        View root = start();
        for (String tag : new String[] {"app-aura", "app-Button1", "app-Button5", "app-fantasma", "app-Button3",
                "app-Button4", "header-0", "header-1", "header-2", "registration", "shortcut-play", "shortcut-Button_Sup2"}) {
            assertNotNull(tag, root.findViewWithTag(tag));
        }
        assertTrue(Device.texts(root).contains("Aura Pro"));
        // The remote's D-pad reaches the settings button from nowhere, and Back never leaves the home.
        assertFalse(root.findViewWithTag("header-2").isFocused());
        // A single DPAD_DOWN press, with nothing focused yet, is expected to focus header-2.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(root.findViewWithTag("header-2").isFocused());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openingAnInstalledTileLaunchesItAndAMissingOneExplains() {
        // Version 5 with the launcher category makes aura startable, so the click starts an
        // activity in that package.
        Device.install("com.aurapro.tv", 5, Intent.CATEGORY_LAUNCHER);
        View root = start();
        root.findViewWithTag("app-aura").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.aurapro.tv", started.getComponent().getPackageName());

        // fantasma is not installed, so no activity starts. An alert titled with the app's label
        // is shown instead.
        root.findViewWithTag("app-fantasma").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Fantasma", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void plainMenuWithoutMarkerAndTechnicianMenuWithIt() {
        String[] plain = menu();
        assertEquals("Atualizar TV123", plain[0]);
        assertFalse(Arrays.asList(plain).contains("Preparar aparelho TV123"));
        // In the plain menu, item 1 opens LauncherSetupActivity. The activity is finished before
        // menu() builds a new one with the marker present.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(LauncherSetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.finish();

        // createNewFile throws a checked IOException and this test declares no throws clause, so
        // the exception is wrapped in an AssertionError.
        try { assertTrue(PrepAccess.marker(Device.context()).createNewFile()); } catch (Exception e) { throw new AssertionError(e); }
        String[] technician = menu();
        // With the marker, item 0 becomes the catalog address and item 6 opens PrepActivity.
        assertEquals("Endereço do catálogo TV123", technician[0]);
        assertEquals("Preparar aparelho TV123", technician[6]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        assertEquals(PrepActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void catalogAddressKeepsTheDialogOpenOnBadInputAndSwitchesToLocalMode() throws Exception {
        assertTrue(PrepAccess.marker(Device.context()).createNewFile());
        menu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Device.until(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = Device.views(dialog.getWindow().getDecorView(), EditText.class).get(0);
        // Both a plain http address and an empty one must leave the dialog open with an error on
        // the field. This means the positive button validates the input before the dialog can
        // close.
        for (String bad : new String[] {"http://catalog.example/catalogo.json", ""}) {
            field.setText(bad);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Device.until(() -> true);
            assertTrue(dialog.isShowing());
            assertNotNull(field.getError());
        }
        // localCatalogOnly is set to false first, so the wait below succeeds only if the neutral
        // button turns it on.
        Device.context().getSharedPreferences("tv123", Context.MODE_PRIVATE).edit().putBoolean("localCatalogOnly", false).commit();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Device.until(() -> Device.context().getSharedPreferences("tv123", Context.MODE_PRIVATE).getBoolean("localCatalogOnly", false));
    }

    @Test
    public void importingACatalogFileSavesAndShowsItInLocalMode() throws Exception {
        assertTrue(PrepAccess.marker(Device.context()).createNewFile());
        menu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Item 1 of the technician menu starts an ACTION_OPEN_DOCUMENT picker for a result. The
        // test answers it with a file URI in the cache directory.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        String json = "{\"schemaVersion\":1,\"apps\":[{\"id\":\"aura\",\"label\":\"Aura Importada\",\"packageName\":\"com.aurapro.tv\"}],"
                + "\"presentation\":{\"brandText\":\"Loja\",\"banners\":[]}}";
        File file = new File(Device.context().getCacheDir(), "escolhido.json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Device.until(() -> Device.texts(activity.getWindow().getDecorView()).contains("Aura Importada"));
        // The chosen file's bytes are stored unchanged as catalog.json, and the import also turns
        // localCatalogOnly on.
        assertEquals(json, new String(Files.readAllBytes(new File(Device.context().getFilesDir(), "catalog.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(Device.context().getSharedPreferences("tv123", Context.MODE_PRIVATE).getBoolean("localCatalogOnly", false));
    }
}
