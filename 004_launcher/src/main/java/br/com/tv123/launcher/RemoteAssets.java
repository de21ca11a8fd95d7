/*
 * Keeps catalog images available as bitmaps, taken either from files downloaded into a private
 * media directory named by each image's SHA-256 or from bundled assets under premium/. prepare
 * downloads and verifies missing or mismatched files before use, prepareLocal only checks what is
 * already on the device, and remoteReady reports whether every remote image is already stored.
 * bitmap decodes results and caches them in an in-memory map that bundled also uses, and keep
 * trims that map to the current catalog. Every path checks image dimensions through validate
 * before a file is accepted.
 */
package br.com.tv123.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class RemoteAssets {
    private final Context context;
    private final File directory;
    /**
     * Decoded bitmaps are keyed by image.key() for downloaded files, or by asset: plus the asset
     * name for bundled ones; entries stay until keep drops them.
     */
    private final Map<String, Bitmap> memory = new HashMap<String, Bitmap>();

    public RemoteAssets(Context context) {
        this.context = context;
        directory = new File(context.getFilesDir(), "media");
        // The directory is created up front so later renames and existence checks have a place to
        // point at; the result of mkdirs is not checked.
        directory.mkdirs();
    }

    /**
     * The file name comes from the expected hash, so a changed digest gives a new file and catalog
     * entries with the same digest share one file.
     */
    private File file(Catalog.Image image) {
        return new File(directory, image.sha256 + ".img");
    }

    /**
     * Images without a url are bundled and never block readiness; an empty catalog counts as
     * ready.
     */
    public boolean remoteReady(Catalog catalog) {
        for (Catalog.Image image : catalog.images()) {
            if (image.url != null && !file(image).isFile()) return false;
        }
        return true;
    }

    /**
     * Only the header is read, so no pixels are allocated; an undecodable stream leaves outWidth
     * at -1 and fails the first check. Each side must be 1 to 4096 and the area at most 12,000,000
     * pixels, so 4096 by 4096 (16,777,216) is rejected while 4000 by 3000 passes exactly. The
     * product is taken as long so it cannot overflow int.
     */
    private void validate(InputStream input) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, options);
        if (options.outWidth < 1 || options.outHeight < 1
                || options.outWidth > 4096 || options.outHeight > 4096
                || options.outWidth * (long)options.outHeight > 12_000_000L) {
            throw new IOException("Imagem inválida ou muito grande.");
        }
    }

    /**
     * This is an offline check: a remote image already on disk is validated from its file,
     * otherwise its bundled asset is used. An image with neither throws, so a catalog that still
     * needs downloads fails here. The stored file's hash is not rechecked.
     */
    public void prepareLocal(Catalog catalog) throws Exception {
        for (Catalog.Image image : catalog.images()) {
            if (image.url != null && file(image).isFile()) {
                try (InputStream input = new FileInputStream(file(image))) { validate(input); }
            } else if (image.asset != null) {
                try (InputStream input = context.getAssets()
                        .open("premium/" + image.asset)) { validate(input); }
            } else {
                throw new IOException("A configuração de imagens ainda não está completa.");
            }
        }
    }

    /**
     * Images are handled in catalog order, each key only once. total sums stored file sizes and is
     * tested after each file, so the method can throw after some files have already been saved.
     */
    public void prepare(Catalog catalog) throws Exception {
        long total = 0;
        Set<String> done = new HashSet<String>();
        for (Catalog.Image image : catalog.images()) {
            if (!done.add(image.key())) continue;
            // Bundled images are only checked, not counted toward the 64 MB total.
            if (image.url == null) {
                try (InputStream input = context.getAssets()
                        .open("premium/" + image.asset)) { validate(input); }
                continue;
            }
            File target = file(image);
            // A stored file is reused only while its content still hashes to the expected value;
            // otherwise it is fetched again into a .part file beside it.
            if (!target.isFile() || !digest(target).equals(image.sha256)) {
                File part = new File(directory, image.sha256 + ".part");
                Exception last = null;
                try {
                    boolean ready = false;
                    // Try each origin until one yields a verified, decodable image.
                    for (String source : Origins.candidates(context, image.url)) {
                        try {
                            // Transfer.media enforces the 8 MB cap and the hash itself, and
                            // deletes part when it fails.
                            Transfer.media(source, part, image.sha256);
                            try (InputStream input = new FileInputStream(part)) {
                                validate(input);
                            }
                            ready = true;
                            break;
                        } catch (Exception error) {
                            last = error;
                            part.delete();
                        }
                    }
                    // When no origin was tried, last stays null and a generic error is thrown
                    // instead of the last failure.
                    if (!ready) throw last == null
                            ? new IOException("Imagem indisponível.") : last;
                    try (InputStream input = new FileInputStream(part)) {
                        validate(input);
                    }
                    // The file takes the target name only after hash and dimensions pass, so
                    // readers never see a partial download under the final name.
                    if (!part.renameTo(target)) {
                        throw new IOException("Não foi possível guardar a imagem.");
                    }
                } finally {
                    // Removes the part file after any failure; after a successful rename it no
                    // longer exists.
                    part.delete();
                }
            }
            try (InputStream input = new FileInputStream(target)) { validate(input); }
            total += target.length();
            if (total > 64L * 1024L * 1024L) {
                throw new IOException("As imagens do catálogo ultrapassam 64 MB.");
            }
        }
    }

    /**
     * Reads in 64 KiB blocks so large files are never held whole; the hex string is compared with
     * image.sha256, so both must use the same hex form.
     */
    private String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return ReleasePolicy.hex(digest.digest());
    }

    /**
     * Uses the downloaded file when the image has a url and the file exists, else the bundled
     * asset, and picks the cache key to match; a cached bitmap is returned without touching disk.
     */
    public Bitmap bitmap(Catalog.Image image) {
        String key = image.key();
        boolean downloaded = image.url != null && file(image).isFile();
        if (!downloaded) key = "asset:" + image.asset;
        if (memory.containsKey(key)) return memory.get(key);
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = downloaded
                    ? new FileInputStream(file(image))
                    : context.getAssets().open("premium/" + image.asset)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inSampleSize = 1;
            // Doubles inSampleSize until both sides fit 2048: a 4096 by 3000 image needs 2 (2048
            // by 1500), while a 5000 wide one needs 4 (1250). inScaled false keeps the density
            // from rescaling the result.
            while (bounds.outWidth / options.inSampleSize > 2048
                    || bounds.outHeight / options.inSampleSize > 2048) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream input = downloaded
                    ? new FileInputStream(file(image))
                    : context.getAssets().open("premium/" + image.asset)) {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }
            if (bitmap == null) throw new IOException("Imagem inválida.");
            memory.put(key, bitmap);
            return bitmap;
        } catch (Exception error) {
            // Every failure, including a missing asset, surfaces as an unchecked exception.
            throw new IllegalStateException("Não foi possível abrir uma imagem do catálogo.", error);
        }
    }

    /**
     * An image with only an asset name makes bitmap take the bundled path and cache under asset:
     * plus the name.
     */
    public Bitmap bundled(String asset) {
        Catalog.Image image = new Catalog.Image();
        image.asset = asset;
        return bitmap(image);
    }

    /**
     * Both keys of each image are kept because bitmap may have cached it under either, depending
     * on whether the file existed at that time; bundled bitmaps not named by the catalog are
     * dropped too.
     */
    public void keep(Catalog catalog) {
        Set<String> keys = new HashSet<String>();
        for (Catalog.Image image : catalog.images()) {
            keys.add(image.key());
            if (image.asset != null) keys.add("asset:" + image.asset);
        }
        memory.keySet().retainAll(keys);
    }
}
