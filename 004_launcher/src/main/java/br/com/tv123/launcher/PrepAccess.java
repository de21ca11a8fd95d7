/*
 * Technical mode is on exactly when a regular file named technical-mode.enabled exists in the
 * app's private files directory.
 */
package br.com.tv123.launcher;

import android.content.Context;

import java.io.File;

/** Modo técnico habilitado pela presença de um arquivo marcador. */
public final class PrepAccess {
    private PrepAccess() {}

    public static File marker(Context context) {
        return new File(context.getFilesDir(), "technical-mode.enabled");
    }

    public static boolean allowed(Context context) {
        return marker(context).isFile();
    }
}
