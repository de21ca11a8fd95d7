/*
 * Builds a scrollable setup page that is rebuilt from scratch on every resume and after every
 * toggle, so the labels always reflect the current preferences. The page shows whether this
 * package resolves as the default Home activity and lets the user request that role. It flips the
 * "enabled" and "prefetch" flags in the "fleet" preferences, calling FleetJob.schedule after each
 * change. It also lists other Home apps and policy-named packages, each opening a dialog that
 * flips a per-package flag in "launcher-hidden". Every intent launch goes through open(), which
 * falls back to the general Settings screen and then to a toast.
 */
package br.com.tv123.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONObject;

/** Setup screen for the default Home, background management and shortcut visibility. */
public final class LauncherSetupActivity extends Activity {
	/**
	 * Container that text() and button() append to; render() replaces it on each call, so those
	 * helpers only make sense after render() has assigned it.
	 */
	private LinearLayout page;

	/**
	 * Keyed by package name in "launcher-hidden"; a package never toggled reads as false, i.e.
	 * shown.
	 */
	public static boolean hidden(Context context, String packageName) {
		return context.getSharedPreferences("launcher-hidden", Context.MODE_PRIVATE).getBoolean(packageName, false);
	}

	private void text(String value, int size) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(size);
		view.setTextColor(0xFFEEF4FF);
		view.setPadding(10, 12, 10, 12);
		page.addView(view);
	}

	private void button(String label, Runnable action) {
		Button button = new Button(this);
		button.setText(label);
		page.addView(button);
		button.setOnClickListener(view -> action.run());
	}

	/**
	 * Nothing is built here: onResume renders, so returning from the role dialog or Settings
	 * refreshes the default-Home status.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		render();
	}

	/**
	 * Discards the previous view tree and rebuilds every row, which is how toggles and dialog
	 * choices become visible.
	 */
	private void render() {
		ScrollView scroll = new ScrollView(this);
		page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setPadding(28, 16, 28, 28);
		page.setBackgroundColor(0xFF10294B);
		scroll.addView(page);
		setContentView(scroll);

		button("← Voltar à TV123", this::finish);
		text("Configurar TV123", 23);

		Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		// With MATCH_DEFAULT_ONLY and no chosen default, the result is typically the system
		// chooser, whose package differs, so isDefault stays false until a default is saved.
		ResolveInfo preferred = getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
		boolean isDefault = preferred != null && preferred.activityInfo != null
			&& getPackageName().equals(preferred.activityInfo.packageName);
		text(isDefault ? "✓ TV123 já é a tela inicial padrão." : "Selecione TV123 como tela inicial e escolha Sempre, quando disponível.", 17);
		button("Escolher TV123 como tela inicial", this::chooseHome);
		text("A escolha é salva pelo Android. Depois de reiniciar, confira se o botão Home abre a TV123. Alguns firmwares impõem a tela inicial de fábrica.", 14);

		text("Gerenciamento e pré-download", 20);
		SharedPreferences fleet = getSharedPreferences("fleet", MODE_PRIVATE);
		text("ID desta instalação: " + FleetManager.id(this)
			+ "\nA TV123 envia este ID aleatório, modelo, versão, apps do catálogo e estado dos downloads para seu painel. Não envia MAC, contas ou histórico de reprodução.", 14);
		long last = fleet.getLong("lastContact", 0);
		text(last == 0 ? "Ainda sem contato com o gerenciamento."
			: "Último contato: " + new java.text.SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(new java.util.Date(last)), 14);
		button(FleetManager.enabled(this) ? "Pausar comunicação em segundo plano"
			: "Ativar comunicação em segundo plano", () -> {
				// The read defaults to true, so on a fresh install the first tap stores false.
				fleet.edit().putBoolean("enabled", !fleet.getBoolean("enabled", true)).apply();
				// Rescheduled after the write so the job sees the new flag; render() then rebuilds
				// the button label.
				FleetJob.schedule(this);
				render();
			});
		button(fleet.getBoolean("prefetch", true) ? "Pausar pré-download no Wi-Fi"
			: "Ativar pré-download no Wi-Fi", () -> {
				fleet.edit().putBoolean("prefetch", !fleet.getBoolean("prefetch", true)).apply();
				FleetJob.schedule(this);
				render();
			});
		text("Os APKs são preparados no Wi-Fi sem medição, com espaço livre. Em aparelhos compatíveis, você pode ativar abaixo a atualização automática dos apps já instalados. Nos demais, a confirmação do Android continua necessária.", 14);
		button("Atualizações automáticas", () -> startActivity(new Intent(this, AutomaticUpdatesActivity.class)));

		text("Outras telas iniciais e aplicativos", 20);
		text("Ocultar retira o atalho somente de Todos os aplicativos da TV123. O app continua instalado e pode executar. Para desativá-lo no aparelho, abra as configurações dele e use Desativar, se o Android oferecer esse botão.", 14);
		try {
			PackageManager manager = getPackageManager();
			// The TreeSet drops packages that are both Home apps and policy consumers, avoiding
			// duplicate rows.
			TreeSet<String> candidates = new TreeSet<>();
			Intent homeQuery = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
			for (ResolveInfo home : manager.queryIntentActivities(homeQuery, 0)) candidates.add(home.activityInfo.packageName);
			String policyText;
			try (java.io.InputStream input = getAssets().open("prep/policy.json")) {
				policyText = Transfer.readText(input);
			}
			PrepPolicy policy = new PrepPolicy(policyText);
			// When identify returns null, only the Home apps queried above are listed.
			JSONObject profile = policy.identify(Build.HARDWARE, Build.DEVICE, Build.VERSION.SDK_INT, Build.FINGERPRINT);
			if (profile != null) {
				var list = profile.optJSONArray("Consumer");
				for (int i = 0; list != null && i < list.length(); i++) candidates.add(list.getString(i));
			}
			ArrayList<ApplicationInfo> visible = new ArrayList<>();
			List<String> corePackages = Arrays.asList("android", "com.android.settings", "com.android.systemui",
				"com.android.packageinstaller", "com.google.android.packageinstaller");
			for (String packageName : candidates) {
				// Skips this launcher itself, the policy's protected packages and the fixed list
				// of core system packages.
				if (packageName.equals(getPackageName()) || policy.protectedPackages.contains(packageName) || corePackages.contains(packageName)) continue;
				// Policy packages that are not installed throw NameNotFoundException and are
				// dropped without a row.
				try { visible.add(manager.getApplicationInfo(packageName, 0)); } catch (PackageManager.NameNotFoundException ignored) {}
			}
			// Orders rows by visible label ignoring case, so "abc" and "Abc" sort together
			// regardless of package name.
			visible.sort((a, b) -> a.loadLabel(manager).toString().compareToIgnoreCase(b.loadLabel(manager).toString()));
			for (ApplicationInfo app : visible) {
				String packageName = app.packageName;
				// The Android-disabled state wins: an app that is both disabled and hidden shows
				// only the disabled suffix.
				String suffix = !app.enabled ? " · desativado no Android" : hidden(this, packageName) ? " · oculto na TV123" : "";
				button(app.loadLabel(manager) + suffix, () -> appOptions(packageName, app.loadLabel(manager).toString()));
			}
			if (visible.isEmpty()) text("Nenhum aplicativo conhecido ou outra tela inicial foi encontrado.", 14);
		} catch (Exception e) {
			text("Não foi possível conferir a lista neste aparelho. Use as configurações de aplicativos do Android.", 14);
		}
		button("Abrir aplicativos nas configurações do Android", () -> open(new Intent(Settings.ACTION_APPLICATION_SETTINGS)));
		text("Banners, fundo, logo, atalhos e catálogo remoto funcionam sem root. Instalar ou atualizar APKs pode exigir confirmação do Android. Não há desativação silenciosa de outros apps neste modo.", 14);
	}

	private void appOptions(String packageName, String label) {
		// The state is captured when the dialog opens; option 0 writes its negation and
		// re-renders.
		boolean isHidden = hidden(this, packageName);
		String[] options = {isHidden ? "Mostrar atalho na TV123" : "Ocultar atalho na TV123", "Abrir configurações deste aplicativo"};
		new AlertDialog.Builder(this).setTitle(label).setItems(options, (dialog, which) -> {
			if (which == 0) {
				getSharedPreferences("launcher-hidden", MODE_PRIVATE).edit().putBoolean(packageName, !isHidden).apply();
				render();
			} else open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
		}).setNegativeButton("Voltar", null).show();
	}

	/**
	 * From API 29 a role request is used only when ROLE_HOME exists and is not already held;
	 * otherwise, including on older systems, the Home settings screen opens.
	 */
	private void chooseHome() {
		if (Build.VERSION.SDK_INT >= 29) {
			RoleManager roles = getSystemService(RoleManager.class);
			if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_HOME) && !roles.isRoleHeld(RoleManager.ROLE_HOME)) {
				open(roles.createRequestRoleIntent(RoleManager.ROLE_HOME));
				return;
			}
		}
		open(new Intent(Settings.ACTION_HOME_SETTINGS));
	}

	/**
	 * Launches with request code 1; if the target screen is missing or refused, it tries the
	 * general Settings screen, and if that also fails, shows a toast.
	 */
	private void open(Intent intent) {
		try { startActivityForResult(intent, 1); }
		catch (ActivityNotFoundException | SecurityException e) {
			try { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
			catch (Exception ignored) { android.widget.Toast.makeText(this, "Abra as configurações do Android pelo controle da box.", android.widget.Toast.LENGTH_LONG).show(); }
		}
	}
}
