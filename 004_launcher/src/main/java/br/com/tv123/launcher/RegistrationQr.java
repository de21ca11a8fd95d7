/*
 * Validates registration URLs and turns them into QR codes and ARGB pixel arrays. code accepts
 * only the fixed prefix followed by 64 lowercase hex characters and encodes it with medium error
 * correction. pixels draws the code with a 4-module light border, brandedPixels blends a small
 * pixel-font mark into the centre, and displayPixels remaps the colours of that result. Every
 * pixel method returns a square array whose side is (code.size + 8) * cellSize.
 */
package br.com.tv123.launcher;

import android.graphics.Color;

import io.nayuki.qrcodegen.QrCode;

public final class RegistrationQr {
    public static final String PREFIX =
            "https://aurora.example/launcher/cadastro/#";

    private RegistrationQr() {}

    /**
     * Any other URL, including null or one with uppercase hex, throws IllegalArgumentException
     * before encoding.
     */
    public static QrCode code(String url) {
        if (url == null ||
                !url.startsWith(PREFIX) ||
                !url.substring(PREFIX.length()).matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Endereço de cadastro inválido.");
        }
        return QrCode.encodeText(url, QrCode.Ecc.MEDIUM);
    }

    /**
     * Each module becomes a cellSize square; e.g. a 25-module code at cellSize 8 gives (25 + 8) *
     * 8 = 264 pixels per side.
     */
    public static int[] pixels(QrCode code, int cellSize) {
        if (cellSize < 1 || cellSize > 16) {
            throw new IllegalArgumentException("Escala inválida.");
        }
        int quiet = 4;
        int size = (code.size + quiet * 2) * cellSize;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Border pixels map to module coordinates from -4 up to code.size + 3, which the
                // library reports as light.
                boolean dark = code.getModule(x / cellSize - quiet, y / cellSize - quiet);
                pixels[y * size + x] = dark ? Color.BLACK : Color.WHITE;
            }
        }
        return pixels;
    }

    public static int[] displayPixels(QrCode code, int cellSize) {
        int[] pixels = brandedPixels(code, cellSize);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int r = (pixel >>> 16) & 0xff;
            int g = (pixel >>> 8) & 0xff;
            int b = pixel & 0xff;
            // Linearly compresses each channel, so black becomes (6, 22, 41) and white becomes
            // (228, 242, 255), keeping dark modules darker than light ones.
            pixels[i] = 0xff000000 |
                    (6 + r * 222 / 255 << 16) |
                    (22 + g * 220 / 255 << 8) |
                    (41 + b * 214 / 255);
        }
        return pixels;
    }

    public static int[] brandedPixels(QrCode code, int cellSize) {
        int[] pixels = pixels(code, cellSize);
        // This is the same side length that pixels uses, with 4 border modules on each side.
        int size = (code.size + 8) * cellSize;
        String[] logo = {
                "111010010010010",
                "101101101101010",
                "010110010010111",
                "110001010100111",
                "110001010001110"
        };
        // The mark is 19 cells wide (5 glyphs of 3 columns with 1-column gaps) and 5 cells tall.
        // Each cell is a 45th of the side, at least 1 px; e.g. a side of 328 gives cells of 7 px,
        // left 97 and top 146.
        int logoCell = Math.max(1, size / 45);
        int left = (size - logoCell * 19) / 2;
        int top = (size - logoCell * 5) / 2;
        for (int letter = 0; letter < 5; letter++) {
            for (int line = 0; line < 5; line++) {
                for (int part = 0; part < 3; part++) {
                    // Each string holds a 3x5 glyph row by row, so character line*3+part is column
                    // part of row line.
                    if (logo[letter].charAt(line * 3 + part) != '1') {
                        continue;
                    }
                    for (int y = 0; y < logoCell; y++) {
                        for (int x = 0; x < logoCell; x++) {
                            int cellX = left + (letter * 4 + part) * logoCell + x;
                            int cellY = top + line * logoCell + y;
                            int index = cellY * size + cellX;
                            int source = pixels[index];
                            // Blends the logo colour over the module.
                            int r = (((source >>> 16) & 0xff) * 151 + 11648 + 127) / 255;
                            int g = (((source >>> 8) & 0xff) * 151 + 12688 + 127) / 255;
                            int b = ((source & 0xff) * 151 + 20384 + 127) / 255;
                            pixels[index] = 0xff000000 | (r << 16) | (g << 8) | b;
                        }
                    }
                }
            }
        }
        return pixels;
    }
}
