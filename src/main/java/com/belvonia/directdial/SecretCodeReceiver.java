/*
 * Receives a broadcast that carries a Uri and opens one of two screens, chosen by its host.
 */
package com.belvonia.directdial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the admin or client screen from a dialer secret code. The target is
 * chosen by Config.secretTarget from the Uri host; other hosts do nothing.
 */
public class SecretCodeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        // A missing Uri passes a null host to Config.secretTarget.
        String host = (data == null) ? null : data.getHost();
        try {
            // Any exception from the mapping or from opening a screen is swallowed, so the
            // broadcast then does nothing.
            switch (Config.secretTarget(host)) {
                case Config.SC_ADMIN: Actions.openAdmin(context); break;
                case Config.SC_CLIENT: Actions.openClient(context); break;
                default: break;
            }
        } catch (Throwable ignored) {
        }
    }
}
