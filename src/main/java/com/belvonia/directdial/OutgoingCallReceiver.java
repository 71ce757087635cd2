/*
 * On Android below 10, rewrites the number of an outgoing call into its routed form by replacing
 * the broadcast's result data. On any version it also serves the test broadcast. Both paths go
 * through Router.route and leave the number as it was for any non-ROUTE result or any exception.
 */
package com.belvonia.directdial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Android < 10: rewrites outgoing numbers via NEW_OUTGOING_CALL broadcast.
 * Android 10+: this receiver ignores NEW_OUTGOING_CALL (RedirectService
 * handles routing instead); it still handles the test broadcast.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

    public static final String ACTION_TEST = "com.belvonia.directdial.action.TEST_ROUTE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        boolean test = ACTION_TEST.equals(action);
        if (!test) {
            if (Build.VERSION.SDK_INT >= 29) return;               // handled by RedirectService
            if (!Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) return;
        }
        // The result data is read first, so a number already changed by an earlier receiver is the
        // one routed; the extra is the fallback when none is set.
        String number = getResultData();
        if (number == null || number.isEmpty()) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }
        if (number == null) return;                                // never rewrite to null
        try {
            Router.Result r = Router.route(context, number);
            if (r.type == Router.ROUTE) {
                // Only a ROUTE result writes; PASS leaves the result data untouched.
                setResultData(r.value);
            }
        } catch (Throwable ignored) {
        }
    }
}
