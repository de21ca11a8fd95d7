/*
 * Static checks that reject update metadata or an APK not meeting the rules, each by throwing
 * IllegalArgumentException with a user-facing message; the normalising methods return the checked
 * value. archive combines the package, version and signer checks an update must pass, using digest
 * so that fingerprints compare equal regardless of colons or case.
 */
package br.com.tv123.launcher;

import java.net.URI;
import java.util.Locale;

/** Validates release metadata for APK updates. */
public final class ReleasePolicy {
    private ReleasePolicy() {}

    /**
     * Any parse error and every rejected case, including null input, surface as the same
     * exception. An accepted URI is returned in ASCII-encoded form.
     */
    public static String https(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
                throw new IllegalArgumentException();
            }
            return uri.toASCIIString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Informe um endereço HTTPS válido, sem usuário ou fragmento.");
        }
    }

    public static String digest(String value) {
        // Colon-separated or uppercase fingerprints are normalised, so "AB:CD:…" with 32 pairs
        // becomes 64 lowercase hex characters.
        String hex = value.replace(":", "").toLowerCase(Locale.ROOT);
        if (!hex.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("A versão precisa de SHA256 e certificado válidos.");
        }
        return hex;
    }

    public static void packageName(String value) {
        // Requires at least two dot-separated segments, each starting with a letter: "com.example"
        // passes, while "app" and "com.1x" do not.
        if (!value.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) {
            throw new IllegalArgumentException("Pacote de aplicativo inválido.");
        }
    }

    public static void archive(
            String expectedPackage,
            String archivePackage,
            long expectedVersion,
            long archiveVersion,
            String expectedSigner,
            String archiveSigner,
            long installedVersion,
            String installedSigner
    ) {
        // Checks run in order and the first failure throws. The version must equal the catalogue's
        // and be positive, and the archive signer must match the expected one. The installed
        // version must be strictly lower, and a non-null installed signer must also match.
        if (!expectedPackage.equals(archivePackage)) {
            throw new IllegalArgumentException("O APK pertence a outro aplicativo.");
        }
        if (expectedVersion != archiveVersion || expectedVersion <= 0) {
            throw new IllegalArgumentException("A versão do APK não corresponde ao catálogo.");
        }
        if (!digest(expectedSigner).equals(digest(archiveSigner))) {
            throw new IllegalArgumentException("Assinatura diferente da publicada no catálogo.");
        }
        // Reinstalling the same version is rejected, as well as downgrades.
        if (installedVersion >= archiveVersion) {
            throw new IllegalArgumentException("A versão instalada já é igual ou mais recente.");
        }
        if (installedSigner != null &&
                !digest(installedSigner).equals(digest(archiveSigner))) {
            throw new IllegalArgumentException("Este APK não atualiza o app instalado. Os dados foram preservados.");
        }
    }

    public static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte one : value) {
            // Masking with 0xff keeps negative bytes at two digits, e.g. -1 becomes "ff". 32 bytes
            // give 64 characters, the form digest accepts.
            builder.append(String.format(Locale.ROOT, "%02x", one & 0xff));
        }
        return builder.toString();
    }
}
