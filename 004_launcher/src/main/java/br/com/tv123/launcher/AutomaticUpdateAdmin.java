/*
 * A device admin receiver with no overrides, so every callback keeps its default behaviour.
 */
package br.com.tv123.launcher;

import android.app.admin.DeviceAdminReceiver;

public final class AutomaticUpdateAdmin extends DeviceAdminReceiver {
}
