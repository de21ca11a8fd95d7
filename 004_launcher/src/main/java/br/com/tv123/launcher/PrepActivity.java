/*
 * Technician screen that prepares a box by its firmware's profile in the preparation policy; a box
 * in no profile gets what PrepPolicy's null-profile branches give: the fixed apps and this launcher
 * made the Home, no cleaning and no helper. It opens only with the PrepAccess marker, identifies
 * the device with PrepPolicy and rebuilds its page through render. Preparing runs on one worker
 * thread: root through PrepShell, the profile's catalog apps installed with pm, its OEM and
 * Consumer packages disabled where PrepPolicy permits, this launcher made the Home, the root
 * helper payload for dolphin, scoped and fa profiles, and a final verify. Each step is recorded
 * in prep-session.json, which PrepAudit re-checks on every start; the first failure stops the run
 * and leaves the session saved as far as it got.
 */
package br.com.tv123.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AtomicFile;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Preparação do aparelho pelo técnico, com root e a base de preparação. */
public final class PrepActivity extends Activity {
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private LinearLayout page;
	private PrepPolicy policy;
	private JSONObject profile;
	/** Set on the main thread while a preparation runs; a second one is refused. */
	private boolean running;
	/** Last outcome shown under the session; empty before the first run. */
	private String outcome = "";

	/** One step of the run; it fills the step's result and its app or package. */
	private interface Step { void run(JSONObject step) throws Exception; }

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!PrepAccess.allowed(this)) {
			finish();
			return;
		}
		try (InputStream input = getAssets().open("prep/policy.json")) {
			policy = new PrepPolicy(Transfer.readText(input));
			profile = policy.identify(Build.HARDWARE, Build.DEVICE, Build.VERSION.SDK_INT, Build.FINGERPRINT);
		} catch (Exception error) {
			outcome = readable(error);
		}
		render();
	}

	@Override
	protected void onDestroy() {
		worker.shutdownNow();
		super.onDestroy();
	}

	private File sessionFile() {
		return new File(getFilesDir(), "prep-session.json");
	}

	private void render() {
		ScrollView foundation = new ScrollView(this);
		page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setPadding(28, 16, 28, 28);
		page.setBackgroundColor(0xFF10294B);
		foundation.addView(page);
		setContentView(foundation);

		text("Preparar aparelho TV123", 23);
		text("Aparelho: " + Build.HARDWARE + " · " + Build.DEVICE + " · Android API " + Build.VERSION.SDK_INT
			+ "\n" + Build.FINGERPRINT, 14);
		text(profile == null ? "Este aparelho não está na base de preparação TV123."
			: "Perfil reconhecido: " + PrepPolicy.id(profile), 17);
		try (InputStream input = new FileInputStream(sessionFile())) {
			JSONObject session = new JSONObject(Transfer.readText(input));
			StringBuilder report = new StringBuilder(session.optBoolean("finished")
				? "Última preparação: concluída." : "Última preparação: interrompida.");
			JSONArray steps = session.getJSONArray("steps");
			for (int i = 0; i < steps.length(); i++) {
				JSONObject step = steps.getJSONObject(i);
				report.append("\n").append("done".equals(step.optString("status")) ? "✓ " : "✗ ")
					.append(step.optString("name")).append(": ").append(step.optString("result"));
			}
			JSONObject validation = session.optJSONObject("lastValidation");
			if (validation != null) {
				report.append("\n\nÚltima conferência: ").append(validation.optBoolean("passed") ? "aprovada" : "com pendências");
				JSONArray checks = validation.getJSONArray("checks");
				for (int i = 0; i < checks.length(); i++) {
					report.append("\n").append(checks.getJSONObject(i).optBoolean("passed") ? "✓ " : "✗ ")
						.append(checks.getJSONObject(i).optString("name"));
				}
			}
			text(report.toString(), 14);
		} catch (Exception none) {
			text("Nenhuma preparação registrada neste aparelho.", 14);
		}
		if (!outcome.isEmpty()) text(outcome, 17);
		button(running ? "Preparando…" : "Preparar aparelho", this::prepare);
		button("← Voltar à TV123", this::finish);
	}

	private void prepare() {
		if (running) {
			Toast.makeText(this, "A preparação já está em andamento.", Toast.LENGTH_LONG).show();
			return;
		}
		if (policy == null) return;
		running = true;
		outcome = "Preparando o aparelho. Não desligue a box.";
		render();
		worker.execute(() -> {
			String result;
			try {
				prepareDevice();
				result = "Preparação concluída.";
			} catch (Exception error) {
				result = "Preparação interrompida: " + readable(error);
			}
			String shown = result;
			runOnUiThread(() -> {
				running = false;
				outcome = shown;
				if (!isDestroyed()) render();
			});
		});
	}

	/**
	 * Runs on the worker. The session is saved after every step, so a failure leaves it as far as
	 * it got; only a finished run is re-checked by PrepAudit.
	 */
	private void prepareDevice() throws Exception {
		PrepShell shell = new PrepShell();
		if (!shell.authorize()) throw new IOException("Acesso root indisponível. Nada foi alterado.");
		JSONArray steps = new JSONArray();
		JSONObject session = new JSONObject().put("finished", false).put("fingerprint", Build.FINGERPRINT)
			.put("bootCount", Settings.Global.getInt(getContentResolver(), "boot_count", -1)).put("steps", steps);
		PackageManager packages = getPackageManager();

		for (Catalog.Entry entry : policy.apps(profile, catalog(), AutomaticUpdates.enabled(this))) {
			step(session, "Instalar " + entry.label, "app", step -> {
				if (ApkCache.needed(this, entry)) {
					File apk = ApkCache.obtain(this, entry, (done, total) -> { }, new AtomicBoolean());
					shell.run("pm install -r " + PrepShell.quote(apk.getAbsolutePath()), 600);
					step.put("result", "Instalado");
				} else step.put("result", "Já atualizado");
				step.put("app", new JSONObject().put("packageName", entry.packageName).put("versionCode", entry.versionCode));
			});
		}

		LinkedHashSet<String> named = new LinkedHashSet<>();
		for (String list : new String[] {"OEM", "Consumer"}) {
			JSONArray values = profile == null ? null : profile.optJSONArray(list);
			for (int i = 0; values != null && i < values.length(); i++) named.add(values.getString(i));
		}
		LinkedHashSet<String> homes = new LinkedHashSet<>();
		for (ResolveInfo home : packages.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0))
			if (!home.activityInfo.packageName.equals(getPackageName())) homes.add(home.activityInfo.packageName);
		for (String packageName : named) {
			ApplicationInfo app;
			try { app = packages.getApplicationInfo(packageName, 0); } catch (PackageManager.NameNotFoundException missing) { continue; }
			step(session, "Limpar " + packageName, "clean", step -> {
				step.put("package", packageName);
				boolean permitted = policy.permitted(profile, packageName, (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0,
					app.sourceDir != null && app.sourceDir.startsWith("/vendor/"),
					app.sourceDir == null || !new File(app.sourceDir).canRead(), app.uid, app.enabled ? 1 : 0,
					homes.size() == 1 && homes.contains(packageName));
				if (permitted) {
					shell.run("pm disable-user --user 0 " + PrepShell.quote(packageName), 60);
					step.put("result", "Desativado");
				} else step.put("result", "Preservado pela política");
			});
		}

		step(session, "Tela inicial TV123", "home", step -> {
			shell.run("pm set-home-activity " + PrepShell.quote(getPackageName() + "/" + MainActivity.class.getName()), 60);
			step.put("result", "Definida");
		});

		String helper = PrepPolicy.dolphin(profile) ? "ScopedDolphin" : PrepPolicy.scoped(profile) ? "ScopedRockchip"
			: PrepPolicy.fa(profile) ? "ScopedAdbRepair" : null;
		if (helper != null) {
			step(session, "Auxiliar " + helper, "helper", step -> {
				File payload = new PrepFiles(this, policy).get(policy.source.getString("helper"), (done, total) -> { });
				String command = "CLASSPATH=" + PrepShell.quote(payload.getAbsolutePath())
					+ " app_process /system/bin br.com.tv123.prephelper." + helper + " ";
				String output = helper.equals("ScopedAdbRepair") ? shell.run(command + "apply", 120)
					: shell.run(command + "apply", 120) + shell.run(command + "verify", 120);
				step.put("result", output.trim());
			});
		}

		step(session, "Conferência final", "verify", step -> {
			if (!AutomaticUpdates.homeSelected(this)) throw new IOException("A TV123 ainda não é a tela inicial.");
			step.put("result", "Conferido");
		});
		session.put("finished", true);
		save(session);
		PrepAudit.verify(this);
	}

	/** Records one step as done or failed and saves the session either way. */
	private void step(JSONObject session, String name, String kind, Step work) throws Exception {
		JSONObject step = new JSONObject().put("name", name).put("kind", kind);
		session.getJSONArray("steps").put(step);
		try {
			work.run(step);
			step.put("status", "done");
		} catch (Exception error) {
			step.put("status", "failed").put("result", readable(error));
			throw error;
		} finally {
			save(session);
		}
	}

	private void save(JSONObject session) throws Exception {
		AtomicFile file = new AtomicFile(sessionFile());
		FileOutputStream stream = null;
		try {
			stream = file.startWrite();
			stream.write(session.toString(2).getBytes("UTF-8"));
			file.finishWrite(stream);
		} catch (Exception exception) {
			if (stream != null) file.failWrite(stream);
			throw exception;
		}
	}

	/** The launcher's current catalog: managed, else saved, else bundled, as the home screen loads it. */
	private Catalog catalog() throws Exception {
		if (FleetManager.enabled(this) && new File(getFilesDir(), "managed-catalog.json").isFile()) {
			try { return FleetManager.cached(this); } catch (Exception ignored) { }
		}
		try {
			Catalog saved = Catalog.parse(FleetManager.read(new File(getFilesDir(), "catalog.json")));
			if (saved.presentationConfigured) return saved;
		} catch (Exception ignored) { }
		try (InputStream input = getAssets().open("catalog.json")) {
			return Catalog.parse(Transfer.readText(input));
		}
	}

	private String readable(Exception exception) {
		return exception.getMessage() == null ? "Não foi possível concluir a operação." : exception.getMessage();
	}
}
