package in.fenvatia.fusionhotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import e6.j_2;

import in.fenvatia.fusionhotspot.server.ServerService;

import z.a_2;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        j_2.f("context", context);
        j_2.f("intent", intent);
        // Other broadcast actions are ignored.
        if (j_2.a(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            try {
                Intent intent2 = new Intent(context, ServerService.class);
                // Ensures the helper class is initialized before use.
                Object lock = a_2.a_4;
                a_2.e_2.b(context, intent2);
            } catch (Exception e) {
                Log.e("BootReceiver", "Error starting ServerService on boot: " + e.getMessage());
            }
        }
    }
}
