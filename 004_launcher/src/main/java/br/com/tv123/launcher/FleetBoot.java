/*
 * On boot or after this package is replaced, runs AutomaticUpdates.recoverSelf and then
 * FleetJob.schedule on a background thread, holding the broadcast open with goAsync.
 */
package br.com.tv123.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class FleetBoot extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    boolean replaced = Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction());
    if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && !replaced) return;
    PendingResult result = goAsync();
    new Thread(() -> {
      try {
        AutomaticUpdates.recoverSelf(context, replaced);
        FleetJob.schedule(context);
      } finally {
        // Running in finally releases the broadcast even when recovery or scheduling throws.
        result.finish();
      }
    }, "tv123-self-recovery").start();
  }
}
