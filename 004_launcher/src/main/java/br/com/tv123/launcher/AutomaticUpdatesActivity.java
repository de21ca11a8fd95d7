/*
 * Runs a remote-control-friendly setup wizard that asks for consent to automatic updates. It moves
 * from an intro (step 0) through install permission, device check and confirmation to a status
 * screen (step 4). Progress lives in the private "update-setup" preferences, whose flags and step
 * are shared by the static entry points and the activity, so a relaunch resumes where the user
 * stopped. Every navigation goes through go, which stores the step and rebuilds the whole view via
 * render. onResume also calls render, so returning from a system settings screen shows fresh
 * capability state queried from AutomaticUpdates.
 */
package br.com.tv123.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class AutomaticUpdatesActivity extends Activity {
    /**
     * Preference file used by every read and write in this class, including the static helpers, so
     * renaming it would strand stored progress.
     */
    private static final String SETUP = "update-setup";
    /**
     * Current screen; render treats 0 to 3 as wizard steps and any other value as the status
     * screen.
     */
    private int step;
    /**
     * Root of the screen being built; render replaces it on every call, and text and button append
     * to it, so they only work after render has created it.
     */
    private LinearLayout page;

    /**
     * True once offer has launched the wizard, whether or not the user later finished or
     * postponed.
     */
    public static boolean offered(Context context) { return context.getSharedPreferences(SETUP, MODE_PRIVATE).getBoolean("offered", false); }

    public static boolean needsOffer(Context context) {
        SharedPreferences setup = context.getSharedPreferences(SETUP, MODE_PRIVATE);
        // Each missing flag defaults to false before SelfSetupPolicy makes the decision.
        return SelfSetupPolicy.shouldOffer(
                setup.getBoolean("offered", false),
                setup.getBoolean("completed", false),
                setup.getBoolean("inProgress", false));
    }

    public static void offer(Activity activity) {
        // Returns early when no offer is due, so callers can invoke this on every launch.
        if (!needsOffer(activity)) return;
        activity.startActivity(new Intent(activity, AutomaticUpdatesActivity.class));
        // Marks the wizard as offered and in progress with a synchronous commit, so the next
        // needsOffer call already sees both flags.
        activity.getSharedPreferences(SETUP, MODE_PRIVATE).edit().putBoolean("offered", true).putBoolean("inProgress", true).commit();
    }

    /**
     * Appends a light label to page; the size goes through setTextSize(int), so it is in scaled
     * pixels.
     */
    private void text(String value, int size) {
        TextView item = new TextView(this);
        item.setText(value);
        item.setTextSize(size);
        item.setTextColor(0xffeef4ff);
        item.setPadding(12, 10, 12, 10);
        page.addView(item);
    }

    /**
     * Appends a button with a 58-pixel minimum height; screens add buttons in the order they
     * should appear.
     */
    private void button(String label, Runnable action) {
        Button item = new Button(this);
        item.setText(label);
        item.setTextSize(18);
        item.setMinHeight(58);
        page.addView(item);
        item.setOnClickListener(view -> action.run());
    }

    /**
     * The single navigation path: it persists the step and inProgress so a killed activity resumes
     * on this screen, then redraws.
     */
    private void go(int nextStep) {
        step = nextStep;
        getSharedPreferences(SETUP, MODE_PRIVATE).edit().putInt("step", step).putBoolean("inProgress", true).commit();
        render();
    }

    /**
     * Postpones without touching offered or step, so the stored step can be resumed later; only
     * inProgress is cleared before the activity closes.
     */
    private void later() {
        getSharedPreferences(SETUP, MODE_PRIVATE).edit().putBoolean("inProgress", false).commit();
        finish();
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        boolean completed = getSharedPreferences(SETUP, MODE_PRIVATE).getBoolean("completed", false);
        // Saved instance state wins, then a finished setup always opens on the status screen, else
        // the persisted step. For example, no saved state, completed true and stored step 2 give
        // step 4. Nothing is drawn here; onResume draws.
        step = state != null ? state.getInt("step", 0)
                : completed ? 4
                : getSharedPreferences(SETUP, MODE_PRIVATE).getInt("step", 0);
    }

    @Override protected void onResume() {
        super.onResume();
        // Redrawing on every resume rereads the permission and home checks after the user returns
        // from a settings screen.
        render();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // Keeps the current screen across recreation; onCreate reads this value before the
        // persisted one.
        out.putInt("step", step);
        super.onSaveInstanceState(out);
    }

    private void permission() {
        try {
            // Opens the per-app install-sources screen for this package; if no activity handles
            // it, startActivity throws and the dialog below is shown instead.
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
        } catch (Exception error) {
            new AlertDialog.Builder(this)
                    .setMessage("Esta box não oferece essa tela. Mantenha a instalação normal com confirmação; seus dados continuam no aparelho.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    private void chooseHome() {
        try {
            // On API 29 and later, when the home role exists, the role request is used with
            // request code 31. Its outcome is picked up when onResume redraws step 2 and rechecks
            // homeSelected.
            if (Build.VERSION.SDK_INT >= 29) {
                RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME), 31);
                    return;
                }
            }
            // Fallback for older Android or a missing home role: the generic home settings screen.
            startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        } catch (Exception error) {
            new AlertDialog.Builder(this)
                    .setMessage("Esta box não permite escolher a tela inicial. Continue com a confirmação normal; seus dados serão mantidos.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    private void finishSetup() {
        // authorize runs before the permission check below, so it is called even when the user is
        // sent back.
        String authorization = AutomaticUpdates.authorize(this);
        boolean ready = AutomaticUpdates.selfReady(this) && !authorization.isEmpty();
        // On API 31 and later, an unmanaged device without install permission cannot finish, so
        // the user returns to step 1 instead.
        if (Build.VERSION.SDK_INT >= 31 && !AutomaticUpdates.managed(this) && !AutomaticUpdates.installationPermission(this)) {
            go(1);
            return;
        }
        // ready is true only when selfReady holds and authorize returned a non-empty string;
        // otherwise enable receives false.
        AutomaticUpdates.enable(this, ready);
        // Records completion, clears inProgress, timestamps the consent and stores step 4, so
        // later launches open on the status screen.
        getSharedPreferences(SETUP, MODE_PRIVATE).edit()
                .putBoolean("completed", true)
                .putBoolean("inProgress", false)
                .putLong("consentedAt", System.currentTimeMillis())
                .putInt("step", 4)
                .commit();
        step = 4;
        render();
    }

    /**
     * Throws away and rebuilds the whole view tree on each call, so any screen can be redrawn from
     * step alone.
     */
    private void render() {
        ScrollView scroll = new ScrollView(this);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(32, 18, 32, 18);
        page.setBackgroundColor(0xff10294b);
        scroll.addView(page);
        setContentView(scroll);

        if (step == 0) {
            text("Prepare a TV123 uma única vez", 26);
            text("Faça pelo controle remoto, sem computador. Seus aplicativos, acessos e configurações serão mantidos.", 20);
            text("Vamos abrir a permissão necessária e conferir o que esta box permite atualizar automaticamente. Alguns aplicativos ainda podem pedir para confirmar Instalar.", 18);
            button("COMEÇAR", () -> go(1));
            button("FAZER DEPOIS", this::later);
        } else if (step == 1) {
            text("1 de 3 · Permitir atualizações", 26);
            // Three cases: permission already granted; API 26 and later, with a per-app setting
            // and a manual recheck; older Android, which always confirms installs.
            if (AutomaticUpdates.installationPermission(this)) {
                text("Permissão já autorizada para a TV123.", 20);
                button("CONTINUAR", () -> go(2));
            } else if (Build.VERSION.SDK_INT >= 26) {
                text("Na próxima tela, ative Permitir desta fonte para TV123. Depois pressione Voltar no controle para retornar aqui.", 20);
                text("Essa permissão permite instalar atualizações. Ela não garante que todo aplicativo será instalado sem confirmação.", 17);
                button("ABRIR PERMISSÃO", this::permission);
                // Rechecks on demand because the user may come back from settings without the
                // screen changing.
                button("CONFERIR PERMISSÃO", () -> {
                    if (AutomaticUpdates.installationPermission(this)) go(2);
                    else new AlertDialog.Builder(this)
                            .setMessage("A autorização ainda está desligada. Ative Permitir desta fonte para a TV123 e volte.")
                            .setPositiveButton("OK", null)
                            .show();
                });
            } else {
                text("Este Android usa o instalador com confirmação. Quando solicitado, confirme Instalar. Não é necessário apagar dados nem remover aplicativos.", 20);
                button("CONTINUAR", () -> go(2));
            }
            button("VOLTAR", () -> go(0));
            button("FAZER DEPOIS", this::later);
        } else if (step == 2) {
            text("2 de 3 · Conferir aparelho", 26);
            if (AutomaticUpdates.selfCapable(this)) {
                text("Esta box permite solicitar atualização automática da própria TV123.", 21);
                // The home-screen prompt appears only on unmanaged devices where TV123 is not yet
                // the home app.
                if (!AutomaticUpdates.managed(this) && !AutomaticUpdates.homeSelected(this)) {
                    text("Para a TV123 voltar sozinha após atualizar, escolha TV123 como tela inicial na próxima tela.", 18);
                    button("USAR TV123 COMO TELA INICIAL", this::chooseHome);
                } else {
                    text("Tela inicial preparada. Outros aplicativos ainda podem exigir Instalar, conforme as regras do Android.", 18);
                }
            } else {
                text("Nesta box, o Android exige confirmar Instalar.", 21);
                text("A TV123 continua funcionando e preparando atualizações. Você confirma a instalação quando aparecer. Não vamos apagar dados nem pedir acesso ao seu computador.", 18);
            }
            // Capable but not ready changes only the label; both labels lead to step 3.
            button(AutomaticUpdates.selfCapable(this) && !AutomaticUpdates.selfReady(this) ? "CONTINUAR COM CONFIRMAÇÃO" : "CONTINUAR", () -> go(3));
            button("VOLTAR", () -> go(1));
        } else if (step == 3) {
            text("3 de 3 · Confirmar sua escolha", 26);
            text(AutomaticUpdates.selfReady(this)
                    ? "Autoriza a TV123 a instalar atualizações compatíveis quando sua tela inicial estiver aberta?"
                    : "Continuar recebendo atualizações com a confirmação do Android?", 21);
            text("Usa Wi-Fi ou cabo sem medição. Não inicia a atualização enquanto outro aplicativo está em uso. Seus dados e acessos permanecem no aparelho.", 18);
            button(AutomaticUpdates.selfReady(this) ? "ATIVAR ATUALIZAÇÕES" : "CONCLUIR COM CONFIRMAÇÃO", this::finishSetup);
            button("VOLTAR", () -> go(2));
            button("AGORA NÃO", this::later);
        } else {
            text("Atualizações da TV123", 26);
            // The status shows automatic mode only when updates are enabled and selfReady also
            // holds.
            boolean automatic = AutomaticUpdates.enabled(this) && AutomaticUpdates.selfReady(this);
            text(automatic ? "TV123: modo automático autorizado." : "Atualizações: com confirmação ou pausadas.", 21);
            text(automatic
                    ? "Deixe a tela inicial TV123 aberta e a internet conectada. Alguns aplicativos ainda podem exigir Instalar."
                    : "Quando aparecer uma atualização, confirme Instalar. Seus dados e aplicativos continuam no aparelho.", 18);
            text("Último resultado: " + AutomaticUpdates.summary(this), 16);
            button("REVISAR PERMISSÕES", () -> go(1));
            // The pause button appears only while updates are enabled; it redraws directly because
            // the step does not change.
            if (AutomaticUpdates.enabled(this))
                button("PAUSAR ATUALIZAÇÕES AUTOMÁTICAS", () -> { AutomaticUpdates.enable(this, false); render(); });
            button("VOLTAR À TV123", this::finish);
        }
        // The unmanage option appears only on the status screen of a managed device.
        if (step == 4 && AutomaticUpdates.managed(this)) {
            button("DESATIVAR GERENCIAMENTO DESTE APARELHO", () -> new AlertDialog.Builder(this)
                    .setTitle("Desativar gerenciamento?")
                    .setMessage("Interrompe as atualizações gerenciadas. Os aplicativos e dados continuam no aparelho.")
                    .setPositiveButton("Desativar", (dialog, which) -> {
                        try {
                            // Updates are disabled before the device owner is cleared. If
                            // clearDeviceOwnerApp throws, the dialog below is shown and the stored
                            // mode keeps its value.
                            AutomaticUpdates.enable(this, false);
                            DevicePolicyManager policy = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                            policy.clearDeviceOwnerApp(getPackageName());
                            // Resets "mode" to an empty string in the separate "automatic-updates"
                            // preferences.
                            getSharedPreferences("automatic-updates", MODE_PRIVATE).edit().putString("mode", "").commit();
                            render();
                        } catch (Exception error) {
                            new AlertDialog.Builder(this).setMessage("O Android não confirmou a remoção. Confira antes de tentar novamente.").setPositiveButton("OK", null).show();
                        }
                    })
                    .setNegativeButton("Manter", null)
                    .show());
        }
    }

    @Override public void onBackPressed() {
        // Back on steps 1 to 3 moves one screen back and persists it (3 goes to 2). On step 0 it
        // postpones like the later button, and on the status screen it closes normally.
        if (step > 0 && step < 4) go(step - 1);
        else if (step == 0) later();
        else super.onBackPressed();
    }
}
