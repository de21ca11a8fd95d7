/*
 * Exercises three secondary activities under Robolectric: the all-apps grid, the setup screen and
 * the automatic-update wizard. Each test installs packages with Device.install or sets
 * preferences, builds the activity, clicks buttons found by their visible label through
 * Device.button, and checks the started intents, saved preferences or screen text. Buttons are
 * looked up again after each click instead of being kept, because a toggle's label changes once it
 * flips, for example from "Pausar…" to "Ativar…".
 */
package br.com.tv123.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher's secondary screens: all apps, setup, automatic-update wizard. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void allAppsListsLaunchableAppsWithoutHiddenOnesAndOpensOne() {
        // Installs one package in the leanback launcher category and two in the regular launcher
        // category, then marks the third hidden in "launcher-hidden". A grid count of 2 therefore
        // shows that both categories are listed and hidden packages are left out.
        Device.install("com.aurapro.tv", 3, Intent.CATEGORY_LEANBACK_LAUNCHER);
        Device.install("com.netflix.ninja", 3, Intent.CATEGORY_LAUNCHER);
        Device.install("com.bin.fandez", 3, Intent.CATEGORY_LAUNCHER);
        Device.context().getSharedPreferences("launcher-hidden", Context.MODE_PRIVATE).edit().putBoolean("com.bin.fandez", true).commit();
        AppsActivity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        GridView grid = Device.views(activity.getWindow().getDecorView(), GridView.class).get(0);
        assertEquals(2, grid.getAdapter().getCount());
        // The grid's order is not fixed by the test, so the first tile's tag decides whether the
        // target package sits at position 0 or 1.
        View tile = grid.getAdapter().getView(0, null, grid);
        int netflix = "com.netflix.ninja".equals(tile.getTag()) ? 0 : 1;
        // A click with a null view at that position must start the package's launch activity.
        grid.performItemClick(null, netflix, 0);
        assertEquals("com.netflix.ninja", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // The long click must return true, and it starts an intent whose data is a "package:" URI
        // for that package.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, netflix, 0));
        assertEquals("package:com.netflix.ninja", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void setupTogglesManagementAndPrefetchAndHidesAnotherHomesShortcut() {
        // A second home app, declared with the HOME and DEFAULT categories, is listed on the setup
        // screen as a button labelled with its package name.
        Device.install("com.android.launcher3", 2, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        LauncherSetupActivity activity = Robolectric.buildActivity(LauncherSetupActivity.class).setup().get();
        View page = activity.getWindow().getDecorView();
        Device.button(page, "Pausar comunicação em segundo plano").performClick();
        assertFalse(FleetManager.enabled(activity));
        page = activity.getWindow().getDecorView();
        Device.button(page, "Ativar comunicação em segundo plano").performClick();
        assertTrue(FleetManager.enabled(activity));
        Device.button(activity.getWindow().getDecorView(), "Pausar pré-download no Wi-Fi").performClick();
        // The read defaults to true, so false proves the toggle wrote the value.
        assertFalse(activity.getSharedPreferences("fleet", Context.MODE_PRIVATE).getBoolean("prefetch", true));

        Device.button(activity.getWindow().getDecorView(), "com.android.launcher3").performClick();
        // Clicking the package opens a dialog whose first item hides it. The button's label then
        // gains the "· oculto na TV123" suffix, and the same item on that button unhides the
        // package.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Device.until(() -> LauncherSetupActivity.hidden(activity, "com.android.launcher3"));
        Device.button(activity.getWindow().getDecorView(), "com.android.launcher3 · oculto na TV123").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Device.until(() -> !LauncherSetupActivity.hidden(activity, "com.android.launcher3"));
    }

    @Test
    public void automaticUpdatesWizardWalksItsStepsToTheStatusScreen() {
        AutomaticUpdatesActivity activity = Robolectric.buildActivity(AutomaticUpdatesActivity.class).setup().get();
        assertTrue(Device.texts(activity.getWindow().getDecorView()).contains("Prepare a TV123 uma única vez"));
        Device.button(activity.getWindow().getDecorView(), "COMEÇAR").performClick();
        assertTrue(Device.texts(activity.getWindow().getDecorView()).contains("1 de 3"));
        // The permission step advances only because the shadow package manager already reports
        // that installs may be requested.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Device.button(activity.getWindow().getDecorView(), "CONFERIR PERMISSÃO").performClick();
        assertTrue(Device.texts(activity.getWindow().getDecorView()).contains("2 de 3"));
        Device.button(activity.getWindow().getDecorView(), "CONTINUAR").performClick();
        assertTrue(Device.texts(activity.getWindow().getDecorView()).contains("3 de 3"));
        Device.button(activity.getWindow().getDecorView(), "CONCLUIR COM CONFIRMAÇÃO").performClick();
        String status = Device.texts(activity.getWindow().getDecorView());
        assertTrue(status, status.contains("Atualizações: com confirmação ou pausadas."));
        // Finishing the three steps leaves step 4 stored in "update-setup".
        assertEquals(4, activity.getSharedPreferences("update-setup", Context.MODE_PRIVATE).getInt("step", 0));
    }
}
