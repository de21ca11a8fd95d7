/*
 * Supplies the registration link for the QR screen and the bitmap that shows it. link is
 * synchronized and keeps the last link in the "registration-link" preferences. It reuses that link
 * unless replace is true or the link is missing, unreadable, invalid or within 30 seconds of
 * expiring. image renders a link's url at 8 pixels per module.
 */
package br.com.tv123.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import io.nayuki.qrcodegen.QrCode;

import java.io.IOException;

import org.json.JSONObject;

public final class RegistrationSession {
    private RegistrationSession() {}

    public static synchronized JSONObject link(
            Context context,
            boolean replace
    ) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(
                "registration-link",
                Context.MODE_PRIVATE
        );
        if (!replace) {
            try {
                JSONObject current = new JSONObject(
                        prefs.getString("link", "{}")
                );
                long now = System.currentTimeMillis() / 1000L;
                // expiresAt is compared in seconds. A missing key, including in the "{}" default,
                // throws and falls through to a new request.
                if (current.getLong("expiresAt") > now + 30) {
                    // Reusing a stored link still requires its url to pass the QR check.
                    RegistrationQr.code(current.getString("url"));
                    return current;
                }
            } catch (Exception ignored) {
                // Gera um novo QR Code quando o anterior não é válido.
            }
        }
        JSONObject link = FleetManager.newRegistrationLink(context);
        // A fetched link is validated before it is stored, so an invalid url throws without
        // overwriting the cache.
        RegistrationQr.code(link.getString("url"));
        // commit writes synchronously and reports failure, which is raised instead of returning a
        // link that was not kept.
        if (!prefs.edit().putString("link", link.toString()).commit()) {
            throw new IOException("Não foi possível guardar o QR Code.");
        }
        return link;
    }

    public static Bitmap image(JSONObject link) throws Exception {
        QrCode code = RegistrationQr.code(link.getString("url"));
        int cell = 8;
        // Must equal the side that displayPixels uses for the same cell size, or createBitmap
        // would get the wrong dimensions.
        int size = (code.size + 8) * cell;
        return Bitmap.createBitmap(
                RegistrationQr.displayPixels(code, cell),
                size,
                size,
                Bitmap.Config.ARGB_8888
        );
    }
}
