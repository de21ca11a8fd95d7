/*
 * Checks ApkProvider under Robolectric. A file placed in files/releases is served read-only by its
 * bare name, and query reports the file's name and size. getType gives the APK MIME type. Writable
 * modes, non-APK names, nested paths, another authority, release names with no file behind them,
 * and deletion are each refused.
 */
package br.com.tv123.launcher;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkProviderTest {
    @Test
    public void servesACachedReleaseReadOnlyAndRefusesOtherNamesAndModes() throws Exception {
        ApkProvider provider = Robolectric.setupContentProvider(ApkProvider.class, "br.com.tv123.launcher.apks");
        File releases = new File(Device.context().getFilesDir(), "releases");
        assertTrue(releases.mkdirs());
        // Three bytes, so the length read back and the size column can both be checked against 3.
        try (FileOutputStream out = new FileOutputStream(new File(releases, "release-0a1b.apk"))) { out.write(new byte[] {1, 2, 3}); }
        Uri uri = Uri.parse("content://br.com.tv123.launcher.apks/release-0a1b.apk");
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(provider.openFile(uri, "r"))) {
            assertEquals(3, in.readAllBytes().length);
        }
        // Column 0 holds the display name and column 1 the size, matching the three bytes written
        // above.
        try (Cursor cursor = provider.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("release-0a1b.apk", cursor.getString(0));
            assertEquals(3, cursor.getLong(1));
        }
        assertEquals("application/vnd.android.package-archive", provider.getType(uri));
        for (String mode : new String[] {"rw", "w"}) {
            try { provider.openFile(uri, mode); fail(mode); } catch (FileNotFoundException expected) { }
        }
        // Each URI misses in one way: a non-APK name, a subpath, a foreign authority, or a release
        // name with no file. Each must fail to open, and each must query to null.
        for (String other : new String[] {"content://br.com.tv123.launcher.apks/catalog.json",
                "content://br.com.tv123.launcher.apks/releases/release-0a1b.apk",
                "content://outro.apks/release-0a1b.apk", "content://br.com.tv123.launcher.apks/release-ffff.apk"}) {
            try { provider.openFile(Uri.parse(other), "r"); fail(other); } catch (FileNotFoundException expected) { }
            assertNull(provider.query(Uri.parse(other), null, null, null, null));
        }
        // Deletion throws rather than returning a count, so cached releases cannot be removed
        // through the provider.
        try { provider.delete(uri, null, null); fail(); } catch (UnsupportedOperationException expected) { }
    }
}
