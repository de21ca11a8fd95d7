/*
 * HTTPS download helpers: connect follows redirects by hand, re-checking each target through
 * ReleasePolicy.https, and returns a connection only on HTTP 200. catalog reads a text body capped
 * at 1 MB, while apk and media stream to a file with caps of 512 MB and 8 MB, a SHA-256 check and
 * deletion of the output on any failure. Progress gets byte counts during apk downloads; media
 * passes a no-op callback and a flag that is never set.
 */
package br.com.tv123.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Transfer {
    public interface Progress {
        void update(long done, long expected);
    }

    private static HttpURLConnection connect(String address) throws Exception {
        String current = ReleasePolicy.https(address);
        // Six requests means at most five redirects are followed; a 3xx on the sixth falls through
        // to the error below.
        for (int redirect = 0; redirect < 6; redirect++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // Automatic redirects are off so each hop passes ReleasePolicy.https before it is
            // contacted.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Aurora/1.0");
            int status = connection.getResponseCode();
            if (status >= 300 && status <= 399) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) throw new IOException("Redirecionamento sem destino.");
                // Relative Location values resolve against the current address.
                current = ReleasePolicy.https(new URL(new URL(current), location).toString());
            } else if (status == 200) {
                return connection;
            } else {
                connection.disconnect();
                throw new IOException("Servidor respondeu HTTP " + status + ".");
            }
        }
        throw new IOException("Muitos redirecionamentos.");
    }

    public static String catalog(String address) throws Exception {
        HttpURLConnection connection = connect(address);
        try (InputStream input = connection.getInputStream()) {
            return readText(input);
        } finally {
            connection.disconnect();
        }
    }

    public static String readText(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The check runs before writing, so a body of exactly 1,048,576 bytes is accepted and
            // one more byte fails.
            if (output.size() + read > 1_048_576) {
                throw new IOException("Catálogo maior que 1 MB.");
            }
            output.write(buffer, 0, read);
        }
        // The body is decoded as UTF-8 whatever the response headers say.
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void apk(String address, File output, String expectedSha256,
                    Progress progress, AtomicBoolean cancelled) throws Exception {
        download(address, output, expectedSha256, 512L * 1024L * 1024L,
                progress, cancelled);
    }

    public static void media(String address, File output, String expectedSha256)
            throws Exception {
        download(address, output, expectedSha256, 8L * 1024L * 1024L,
                (done, expected) -> {}, new AtomicBoolean());
    }

    private static void download(String address, File output,
                                 String expectedSha256, long maximum,
                                 Progress progress,
                                 AtomicBoolean cancelled) throws Exception {
        HttpURLConnection connection = connect(address);
        try {
            // -1 means the length is unknown or unparsable; then only the running total limits the
            // size.
            long expected = -1;
            try {
                String header = connection.getHeaderField("Content-Length");
                if (header != null) expected = Long.parseLong(header);
            } catch (NumberFormatException ignored) {
            }
            if (expected > maximum) {
                throw new IOException("Arquivo maior que o limite permitido.");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream();
                 FileOutputStream file = new FileOutputStream(output)) {
                byte[] buffer = new byte[65536];
                long total = 0;
                long lastProgress = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Cancellation and interrupts are checked only between reads, so a stalled
                    // read still waits up to the 30 s read timeout.
                    if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                        throw new IOException("Download cancelado.");
                    }
                    total += read;
                    if (total > maximum) {
                        throw new IOException("Arquivo maior que o limite permitido.");
                    }
                    digest.update(buffer, 0, read);
                    file.write(buffer, 0, read);
                    // Progress is reported at most about every 300 ms; the first read always
                    // reports because lastProgress starts at 0, and the final total may go
                    // unreported.
                    if (System.currentTimeMillis() - lastProgress > 300) {
                        progress.update(total, expected);
                        lastProgress = System.currentTimeMillis();
                    }
                }
                // The file is synced before the length check, so a verified file is already on
                // storage when the method returns.
                file.getFD().sync();
                // An empty body fails, and so does one whose size differs from a declared
                // Content-Length.
                if (total == 0 || (expected >= 0 && total != expected)) {
                    throw new IOException("Download incompleto.");
                }
            }
            if (cancelled.get()) throw new IOException("Download cancelado.");
            String actual = ReleasePolicy.hex(digest.digest());
            // The expected hash is normalized by ReleasePolicy.digest before it is compared with
            // the computed hex.
            if (!ReleasePolicy.digest(expectedSha256).equals(actual)) {
                throw new IOException("O arquivo não passou na conferência SHA256.");
            }
        } catch (Exception error) {
            // The output is deleted on any failure, so callers such as RemoteAssets.prepare never
            // keep an unverified file.
            output.delete();
            throw error;
        } finally {
            connection.disconnect();
        }
    }
}
