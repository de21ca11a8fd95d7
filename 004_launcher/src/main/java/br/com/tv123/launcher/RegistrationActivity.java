/*
 * Shows an opt-in customer registration screen that starts with a QR code for signing up on a
 * phone and can switch to a form filled in with the remote control. showQr builds the QR layout
 * and asks newQr for a link. newQr and pollQr run network work on the single worker thread and
 * hand results back through runOnUiThread, where a generation counter and the alive, qrMode and
 * resumed flags drop results that no longer apply. Polling runs on qrHandler only while the
 * activity is resumed and a link id is held. showManual replaces the layout with the form, and
 * save validates it, sends it on the worker, and stores the values locally only after the send
 * succeeds.
 */
package br.com.tv123.launcher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationActivity extends Activity {
    /**
     * A single thread runs link requests, status polls and the profile upload one at a time, in
     * the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Cleared in onDestroy so that callbacks arriving from the worker afterwards touch no views.
     */
    private boolean alive = true;
    private EditText name;
    private EditText phone;
    private EditText city;
    private EditText state;
    private CheckBox consent;
    private TextView status;
    private Button submit;
    /**
     * True while a profile upload is in flight; it blocks a second save, the form's back button
     * and system Back.
     */
    private boolean sending;
    private boolean qrMode;
    private boolean qrLoading;
    private boolean resumed;
    /**
     * Bumped by every new QR request and by leaving QR mode. Each background task captures the
     * value at start, and its UI callback returns early if the value no longer matches, so a late
     * answer for an old code cannot overwrite the current one.
     */
    private int qrGeneration;
    private ImageView qrImage;
    private Button qrRefresh;
    private TextView qrStatus;
    private final Handler qrHandler = new Handler(Looper.getMainLooper());
    /**
     * The same Runnable instance is always posted, so removeCallbacks(qrPoll) cancels any pending
     * poll.
     */
    private final Runnable qrPoll = () -> pollQr();
    /**
     * Empty means there is no code to poll: it is not yet loaded, or it failed, completed or
     * expired.
     */
    private String qrLinkId = "";

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // The QR screen is always shown first; the form is only reached from its button.
        showQr();
    }

    /**
     * Converts density-independent pixels to pixels with rounding, e.g. dp(48) at density 1.5
     * gives 72.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(0xFFF0F7FF);
        view.setTextSize(sp);
        view.setPadding(0, dp(8), 0, dp(4));
        return view;
    }

    /**
     * Adds a caption and a single-line input to parent, prefilled with the value save last stored
     * under key, so a returning customer sees their earlier data.
     */
    private EditText field(
            LinearLayout parent,
            String labelText,
            String key,
            int type,
            int maxLength
    ) {
        parent.addView(label(labelText, 14));
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(type);
        input.setTextColor(0xFFFFFFFF);
        input.setTextSize(17);
        input.setContentDescription(labelText);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        SharedPreferences saved = getSharedPreferences("customer", MODE_PRIVATE);
        input.setText(saved.getString(key, ""));
        parent.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        return input;
    }

    /**
     * Resets QR state first, so a poll or request still pending from an earlier screen is
     * cancelled or discarded before the views are rebuilt.
     */
    private void showQr() {
        qrMode = true;
        qrLoading = false;
        qrLinkId = "";
        qrGeneration++;
        qrHandler.removeCallbacks(qrPoll);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dp(32), dp(24), dp(32), dp(24));
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The code is capped at 300dp, at 42% of the width left after padding, and at the height
        // minus 100dp. For example, 1280x720 at density 2 gives min(600, (1280-192)*42/100 = 456,
        // 720-200 = 520) = 456 px.
        int qrSize = Math.min(dp(300), Math.min(
                (screenWidth - dp(96)) * 42 / 100,
                screenHeight - dp(100)));

        LinearLayout qrArea = new LinearLayout(this);
        qrArea.setOrientation(LinearLayout.VERTICAL);
        qrArea.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        layout.addView(qrArea, new LinearLayout.LayoutParams(dp(24) + qrSize, LinearLayout.LayoutParams.WRAP_CONTENT));

        qrImage = new ImageView(this);
        qrImage.setContentDescription("QR Code para cadastro pelo celular");
        qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrImage.setBackgroundColor(0xFFFFFFFF);
        qrArea.addView(qrImage, new LinearLayout.LayoutParams(qrSize, qrSize));
        qrArea.addView(label("aurora.example · válido por 15 minutos", 12));

        LinearLayout textArea = new LinearLayout(this);
        textArea.setOrientation(LinearLayout.VERTICAL);
        textArea.setGravity(Gravity.CENTER_VERTICAL);
        textArea.setPadding(dp(24), 0, 0, 0);
        ScrollView textScroll = new ScrollView(this);
        textScroll.setFillViewport(true);
        textScroll.addView(textArea);
        layout.addView(textScroll, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        textArea.addView(label("Cadastre-se pelo celular", 25));
        textArea.addView(label("1. Abra a câmera do celular e aponte para o QR Code."
                + "\n2. Preencha seu nome e WhatsApp no site da Aurora."
                + "\n3. Confirme o envio. O cadastro ficará vinculado a este aparelho.", 17));
        textArea.addView(label("O cadastro é opcional. Cidade e UF também são opcionais.", 14));
        qrStatus = label("Gerando QR Code…", 15);
        textArea.addView(qrStatus);

        qrRefresh = new Button(this);
        qrRefresh.setText("Gerar novo QR Code");
        textArea.addView(qrRefresh);
        qrRefresh.setOnClickListener(v -> newQr());

        Button fill = new Button(this);
        fill.setText("Preencher pelo controle");
        textArea.addView(fill);
        fill.setOnClickListener(v -> showManual());

        Button skip = new Button(this);
        skip.setText("Voltar para a Aurora");
        textArea.addView(skip);
        skip.setOnClickListener(v -> finish());

        setContentView(layout);
        // Passing false lets RegistrationSession return a still-valid cached link instead of
        // requesting a new one; the refresh button passes true.
        newQr(false);
    }

    private void newQr() {
        newQr(true);
    }

    private void newQr(boolean replace) {
        // Ignores presses while a request is running or after switching to the form.
        if (qrLoading || !qrMode) return;
        qrLoading = true;
        qrLinkId = "";
        // Captured for the callbacks below; any later newQr or showManual call makes them stale.
        int generation = ++qrGeneration;
        qrHandler.removeCallbacks(qrPoll);
        // The refresh button stays disabled until the request finishes, whether it succeeds or
        // fails.
        qrRefresh.setEnabled(false);
        qrImage.setImageDrawable(null);
        qrImage.setAlpha(1f);
        qrStatus.setText("Gerando QR Code…");

        worker.execute(() -> {
            try {
                JSONObject link = RegistrationSession.link(this, replace);
                Bitmap image = RegistrationSession.image(link);
                String id = link.getString("linkId");
                runOnUiThread(() -> {
                    // Stale or post-destroy results are dropped without touching qrLoading, since
                    // the newer request owns it.
                    if (!alive || !qrMode || generation != qrGeneration) return;
                    qrLoading = false;
                    qrLinkId = id;
                    BitmapDrawable drawable = new BitmapDrawable(
                            getResources(), image);
                    // Unfiltered scaling keeps module edges sharp when the bitmap is resized to
                    // fit the view.
                    drawable.setFilterBitmap(false);
                    qrImage.setImageDrawable(drawable);
                    qrRefresh.setEnabled(true);
                    qrStatus.setText("Aguardando o cadastro pelo celular…");
                    // Polling starts here only while resumed; otherwise onResume starts it once a
                    // link id is present.
                    if (resumed) qrHandler.postDelayed(qrPoll, 5000);
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (!alive || !qrMode || generation != qrGeneration) return;
                    qrLoading = false;
                    qrRefresh.setEnabled(true);
                    qrStatus.setText("Não foi possível gerar o QR Code. Confira a internet e tente novamente, ou preencha pelo controle.");
                });
            }
        });
    }

    /**
     * Asks for the registration state of the current link id on the worker and reschedules itself:
     * every 5 seconds while pending, every 10 seconds after a failed request, and not at all once
     * the code is complete or expired.
     */
    private void pollQr() {
        if (!alive || !resumed || !qrMode || qrLinkId.isEmpty()) return;
        // The id and generation are copied so the result is matched against the code that was
        // current when the request started.
        int generation = qrGeneration;
        String id = qrLinkId;
        worker.execute(() -> {
            try {
                String state = FleetManager.registrationStatus(this, id)
                        .getString("status");
                runOnUiThread(() -> {
                    if (!alive || !qrMode || generation != qrGeneration) return;
                    // "complete" and "expired" both end polling by clearing qrLinkId, and an
                    // expired code is dimmed to 35% opacity until a new one is generated. Any
                    // other status keeps polling.
                    if (state.equals("complete")) {
                        qrStatus.setText("Cadastro concluído pelo celular! Os dados já estão vinculados a este aparelho.");
                        qrLinkId = "";
                    } else if (state.equals("expired")) {
                        qrStatus.setText("Este QR Code venceu. Escolha Gerar novo QR Code para continuar.");
                        qrImage.setAlpha(.35f);
                        qrLinkId = "";
                    } else if (resumed) {
                        qrHandler.removeCallbacks(qrPoll);
                        qrHandler.postDelayed(qrPoll, 5000);
                    }
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    // A failed request is retried later only if nothing changed in the meantime
                    // and the screen is still in front.
                    if (alive && qrMode && resumed && generation == qrGeneration) {
                        qrHandler.removeCallbacks(qrPoll);
                        qrHandler.postDelayed(qrPoll, 10000);
                    }
                });
            }
        });
    }

    /**
     * Leaving QR mode and bumping the generation makes any pending QR or poll callback return
     * early.
     */
    private void showManual() {
        qrMode = false;
        qrGeneration++;
        qrHandler.removeCallbacks(qrPoll);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(28), dp(16), dp(28), dp(24));
        scroll.addView(layout);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        int maxWidth = Math.min(dp(640), getResources().getDisplayMetrics().widthPixels - dp(56));
        layout.addView(card, new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

        SharedPreferences saved = getSharedPreferences("customer", MODE_PRIVATE);
        // A stored name means a previous save succeeded, and it picks the title.
        boolean existing = saved.contains("name");
        card.addView(label(existing ? "Meu cadastro Aurora" : "Cadastre-se na Aurora", 25));
        card.addView(label("Cadastro opcional para identificar este aparelho e facilitar o atendimento. Você pode continuar usando a Aurora sem preencher.", 14));
        name = field(card, "Nome", "name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 100);
        phone = field(card, "WhatsApp com DDD", "phone", InputType.TYPE_CLASS_PHONE, 30);
        city = field(card, "Cidade (opcional)", "city", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 100);
        state = field(card, "UF (opcional)", "state", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, 2);

        consent = new CheckBox(this);
        consent.setText("Autorizo o envio dos dados à Aurora para identificar este aparelho e receber no WhatsApp a confirmação do cadastro e o menu de suporte e contratação.");
        consent.setTextColor(0xFFF0F7FF);
        consent.setTextSize(14);
        card.addView(consent);
        card.addView(label("A cidade é informada por você. Este cadastro não solicita GPS. O WhatsApp informado não será verificado automaticamente.", 12));
        status = label("", 14);
        card.addView(status);
        submit = new Button(this);
        submit.setText("Salvar cadastro");
        card.addView(submit);
        submit.setOnClickListener(v -> save());

        Button skip = new Button(this);
        skip.setText("Voltar sem alterar");
        card.addView(skip);
        skip.setOnClickListener(v -> {
            if (!sending) finish();
        });
        setContentView(scroll);
    }

    /**
     * Validates the name, phone, UF and consent in that order, stopping at the first failure with
     * focus on that field. It then checks that fleet management is enabled before building and
     * sending the profile.
     */
    private void save() {
        if (sending) return;
        String nameValue = name.getText().toString().trim();
        // Strips spaces, brackets, plus signs, dots and hyphens, so "(11) 98765-4321" becomes
        // "11987654321", whose 11 digits fall within the 10 to 15 the next check requires.
        String phoneValue = phone.getText().toString().replaceAll("[ ()+.\\-]", "");
        if (nameValue.length() < 2) {
            name.setError("Informe seu nome");
            name.requestFocus();
            return;
        }
        if (!phoneValue.matches("[0-9]{10,15}")) {
            phone.setError("Informe um WhatsApp com DDD");
            phone.requestFocus();
            return;
        }
        String stateValue = state.getText().toString().trim().toUpperCase(Locale.ROOT);
        // An empty UF is allowed. Otherwise the trimmed, upper-cased value must be one of the
        // listed codes, so " sp" passes as "SP".
        if (!stateValue.isEmpty() && !Arrays.asList(
                ("AC AL AP AM BA CE DF ES GO MA MT MS MG PA PB PR PE PI "
                        + "RJ RN RS RO RR SC SP SE TO").split(" ")
        ).contains(stateValue)) {
            state.setError("Informe uma UF válida");
            state.requestFocus();
            return;
        }
        if (!consent.isChecked()) {
            status.setText("Confirme a autorização para enviar o cadastro.");
            consent.requestFocus();
            return;
        }
        if (!FleetManager.enabled(this)) {
            status.setText("O gerenciamento Aurora está desativado neste aparelho.");
            return;
        }
        try {
            JSONObject profile = new JSONObject()
                    .put("name", nameValue)
                    .put("phone", phoneValue)
                    .put("city", city.getText().toString().trim())
                    .put("state", stateValue)
                    .put("consent", true)
                    .put("whatsappConsent", true);
            // Set only after the JSON is built, so a JSONException leaves the form usable.
            sending = true;
            submit.setEnabled(false);
            status.setText("Enviando cadastro…");
            worker.execute(() -> {
                try {
                    FleetManager.registerProfile(this, profile);
                    // Local values are written only after registerProfile returns without
                    // throwing, so a failed upload leaves the earlier saved data in place.
                    getSharedPreferences("customer", MODE_PRIVATE).edit()
                            .putString("name", profile.optString("name"))
                            .putString("phone", profile.optString("phone"))
                            .putString("city", profile.optString("city"))
                            .putString("state", profile.optString("state"))
                            .apply();
                    runOnUiThread(() -> {
                        // If the activity is already destroyed, the callback does nothing; only
                        // the stored values reflect the outcome.
                        if (!alive) return;
                        sending = false;
                        Toast.makeText(this, "Cadastro enviado à Aurora.", Toast.LENGTH_LONG).show();
                        finish();
                    });
                } catch (Exception ignored) {
                    runOnUiThread(() -> {
                        if (!alive) return;
                        sending = false;
                        submit.setEnabled(true);
                        status.setText("Não foi possível enviar. Confira a conexão e os dados e tente novamente. O cadastro ainda não foi confirmado.");
                    });
                }
            });
        } catch (JSONException ignored) {
            status.setText("Confira os dados e tente novamente.");
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed during an upload so the activity is not closed mid-send.
        if (!sending) super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // On return to the foreground, polling resumes after 1 second if a code is still pending.
        // On first start qrLinkId is still empty, so newQr's callback starts polling instead.
        if (qrMode && !qrLinkId.isEmpty()) {
            qrHandler.removeCallbacks(qrPoll);
            qrHandler.postDelayed(qrPoll, 1000);
        }
    }

    @Override
    public void onPause() {
        // Clearing resumed also stops an in-flight poll from rescheduling itself when its result
        // arrives.
        resumed = false;
        qrHandler.removeCallbacks(qrPoll);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        alive = false;
        qrHandler.removeCallbacks(qrPoll);
        // Interrupts running work and discards queued tasks; any callback still posted finds alive
        // false.
        worker.shutdownNow();
        super.onDestroy();
    }
}
