/*
 * A single Robolectric test that builds MainActivity on a 960x540 landscape mdpi screen with
 * native graphics. It polls the main looper until managed-catalog.json appears or 15 seconds pass,
 * draws the decor view into target/home.png and prints the visible labelled views as a text
 * outline.
 */
package br.com.tv123.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric plays the TV box and starts the launcher's home screen as Android does,
 * waits a little for its first catalog sync, saves the screen to target/home.png and prints what it
 * shows. Run with the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class HomeStart {
    @Test
    public void home() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File managed = new File(activity.getFilesDir(), "managed-catalog.json");
        // The loop idles the looper every 100 ms of wall time and stops early once the managed
        // catalog exists. After 15 s it gives up and the local catalog stays on screen, which the
        // printed line reports.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end && !managed.isFile(); Thread.sleep(100)) {
            ShadowLooper.idleMainLooper();
        }
        // One more second and one more idle pass let work posted after the file write run before
        // the screen is captured.
        Thread.sleep(1_000);
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the @Config qualifiers decide.
        // PNG output is lossless, so the quality value of 100 has no effect on it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Tela inicial (" + (managed.isFile() ? "catálogo gerenciado" : "catálogo local") + "), imagem em " + png.getAbsolutePath());
        print(decor);
    }

    /**
     * Walks the view tree depth first, and a view that isn't VISIBLE is skipped together with all
     * its children. A line is printed only when the view has a tag, non-empty text or a content
     * description; for example, tag t with text x prints "[t] x".
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView label ? label.getText().toString() : "";
        if (view.getTag() != null || !text.isEmpty() || view.getContentDescription() != null) {
            System.out.println((view.getTag() == null ? "" : "[" + view.getTag() + "] ") + text
                    + (view.getContentDescription() == null ? "" : " (" + view.getContentDescription() + ")"));
        }
        if (view instanceof android.view.ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
