/*
 * Drives the registration flow in Robolectric: the home card's QR link, a phone-side form post
 * that completes a pending code, a code that expires, the on-TV manual form's field checks, and
 * the parser that accepts QR payloads. The activity tests share the activity field, which screen()
 * and waitFor() read, so each test must assign it before calling them. Device.online() runs before
 * every test. postPage reads the code from the link saved in the "registration-link" preferences,
 * so the activity has to store that link before a post is made.
 */
package br.com.tv123.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The registration QR on the home card and RegistrationActivity against the fleet stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Assigned by each activity test. screen() dereferences it, so calling waitFor before
     * assignment throws a NullPointerException.
     */
    private RegistrationActivity activity;

    @Before
    public void box() {
        Device.online();
    }

    private String screen() {
        return Device.texts(activity.getWindow().getDecorView());
    }

    /**
     * Rereads all of the window's text on each check through Device.until, so the text may appear
     * after the call starts.
     */
    private void waitFor(String text) {
        Device.until(() -> screen().contains(text));
    }

    /** What the customer's phone does: posts the registration page for the code in the QR. */
    private static int postPage(String name, String phone) throws Exception {
        // The stored link is JSON. With nothing saved, the "{}" default has no "url" key and
        // getString throws a JSONException, so the link must already be written.
        String url = new JSONObject(Device.context().getSharedPreferences("registration-link", Context.MODE_PRIVATE).getString("link", "{}")).getString("url");
        // The code is whatever follows RegistrationQr.PREFIX in the saved URL. Name and phone are
        // form-encoded, so "(11) 98765-4321" is sent as "%2811%29+98765-4321".
        String form = "code=" + url.substring(RegistrationQr.PREFIX.length()) + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
                + "&phone=" + URLEncoder.encode(phone, StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL("https://aurora.example/launcher/cadastro/").openConnection();
        connection.setDoOutput(true);
        // setDoOutput and a written body make HttpURLConnection send a POST. getResponseCode then
        // returns 4xx statuses as numbers instead of throwing.
        try (OutputStream output = connection.getOutputStream()) { output.write(form.getBytes(StandardCharsets.UTF_8)); }
        return connection.getResponseCode();
    }

    @Test
    public void theHomeCardShowsTheRegistrationQr() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the view tagged "registration" has its private "image" field set. The field
        // is read by reflection.
        Device.until(() -> ReflectionHelpers.getField(home.getWindow().getDecorView().findViewWithTag("registration"), "image") != null);
        String link = home.getSharedPreferences("registration-link", Context.MODE_PRIVATE).getString("link", "");
        // Advances the main looper by 60 seconds. The equality check below then shows that the
        // saved link did not change over that span.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Device.until(() -> true);
        assertEquals(link, home.getSharedPreferences("registration-link", Context.MODE_PRIVATE).getString("link", ""));
    }

    @Test
    public void theQrWaitsWhilePendingAndCompletesOncePostedFromThePhone() throws Exception {
        activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        waitFor("Aguardando o cadastro pelo celular…");
        // Both looper time and real time pass here, yet the waiting message must still be shown: a
        // pending code does not complete by itself.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(500);
        Device.until(() -> true);
        assertTrue(screen().contains("Aguardando o cadastro pelo celular…"));
        // The first post is refused with 400 and the code stays usable, since the next post with
        // the same code returns 200.
        assertEquals(400, postPage("A", "11 98765-4321"));
        assertEquals(200, postPage("Maria Souza", "(11) 98765-4321"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("Cadastro concluído pelo celular!");
    }

    @Test
    public void anExpiredQrAsksForANewOne() throws Exception {
        // Saves a fleet id and a 64-character token before the activity starts. With these stored,
        // this QR reaches its expired message after three real seconds plus five looper seconds.
        Device.context().getSharedPreferences("fleet", Context.MODE_PRIVATE).edit()
                .putString("id", "000000000000000000000000000e0002").putString("token", "ab".repeat(32)).commit();
        activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        waitFor("Aguardando o cadastro pelo celular…");
        Thread.sleep(3_000);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("Este QR Code venceu.");
    }

    @Test
    public void theManualFormChecksItsFieldsThenRegistersAndSaves() {
        activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Device.button(activity.getWindow().getDecorView(), "Preencher pelo controle").performClick();
        List<EditText> fields = Device.views(activity.getWindow().getDecorView(), EditText.class);
        // Fields are taken by layout order: 0 is the name, 1 the phone and 3 the state. Index 2 is
        // left untouched.
        EditText name = fields.get(0), phone = fields.get(1), state = fields.get(3);
        CheckBox consent = Device.views(activity.getWindow().getDecorView(), CheckBox.class).get(0);
        // Looks the save button up again on every click, from the current decor view.
        Runnable save = () -> Device.button(activity.getWindow().getDecorView(), "Salvar cadastro").performClick();
        // A one-letter name is rejected first. Each later step fixes the previous field and breaks
        // the next, so exactly one error is checked at a time.
        name.setText("M");
        save.run();
        assertEquals("Informe seu nome", String.valueOf(name.getError()));
        name.setText("Maria Souza");
        phone.setText("9876");
        save.run();
        assertEquals("Informe um WhatsApp com DDD", String.valueOf(phone.getError()));
        phone.setText("(11) 98765-4321");
        state.setText("XX");
        save.run();
        assertEquals("Informe uma UF válida", String.valueOf(state.getError()));
        // Lowercase "sp" passes the state check and is saved upper-cased as "SP".
        state.setText("sp");
        save.run();
        // With every field valid but consent unchecked, saving shows the consent message instead
        // of finishing.
        waitFor("Confirme a autorização para enviar o cadastro.");
        consent.setChecked(true);
        save.run();
        Device.until(() -> activity.isFinishing());
        // Only the phone's digits are stored: "(11) 98765-4321" becomes "11987654321".
        assertEquals("11987654321", activity.getSharedPreferences("customer", Context.MODE_PRIVATE).getString("phone", ""));
        assertEquals("SP", activity.getSharedPreferences("customer", Context.MODE_PRIVATE).getString("state", ""));
    }

    @Test
    public void theQrAcceptsOnlyTheRegistrationPageWithALowercaseCode() {
        // The prefix followed by 64 lowercase hex characters is accepted. Uppercase hex, 62
        // characters, a different host and null must each throw IllegalArgumentException.
        assertNotNull(RegistrationQr.code(RegistrationQr.PREFIX + "0a".repeat(32)));
        for (String bad : new String[] {RegistrationQr.PREFIX + "0A".repeat(32), RegistrationQr.PREFIX + "0a".repeat(31),
                "https://outro.example/launcher/cadastro/#" + "0a".repeat(32), null}) {
            // fail(bad) throws an AssertionError, which this catch does not take, so the test
            // fails with the offending input as its message.
            try { RegistrationQr.code(bad); fail(bad); } catch (IllegalArgumentException expected) { }
        }
    }
}
