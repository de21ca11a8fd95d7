/*
 * Passes every broadcast it receives, with its intent, to AutomaticUpdates.result for handling.
 */
package br.com.tv123.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AutomaticUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AutomaticUpdates.result(context, intent);
    }
}
