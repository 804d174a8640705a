/*
 * Starts ServerService as a foreground service when the device finishes booting; broadcasts with
 * any other action are ignored.
 */
package in.fenvatia.fusionhotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import in.fenvatia.fusionhotspot.server.ServerService;

import androidx.core.content.ContextCompat;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            try {
                Intent serviceIntent = new Intent(context, ServerService.class);
                // ContextCompat calls startForegroundService on API 26 and later, and plain
                // startService before that.
                ContextCompat.startForegroundService(context, serviceIntent);
            } catch (Exception e) {
                Log.e("BootReceiver", "Error starting ServerService on boot: " + e.getMessage());
            }
        }
    }
}
