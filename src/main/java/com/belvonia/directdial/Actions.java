/*
 * Turns user choices into stored line settings and screen launches, reporting results through long
 * toasts. pickLine stores the index under the active country code, then builds its message from
 * the resolved access number or the routing state; launch and toast errors are swallowed.
 */
package com.belvonia.directdial;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Actions - high level user actions: picking a line, opening the admin and
 * client screens, and showing a toast.
 */
final class Actions {

    /**
     * NEW_TASK allows starting from a non-activity context; CLEAR_TOP with SINGLE_TOP reuses an
     * existing instance instead of stacking a copy.
     */
    private static final int OPEN_FLAGS =
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP;

    private Actions() { }

    static void pickLine(Context ctx, int idx) {
        int cc = Config.activeCountry(ctx);
        if (cc == Config.C_US) {
            Config.setUsLineIdx(ctx, idx);
        } else if (cc == Config.C_EU) {
            Config.setEuLineIdx(ctx, idx);
        } else {
            // any other country - set both
            Config.setUsLineIdx(ctx, idx);
            Config.setEuLineIdx(ctx, idx);
        }
        String name = (idx == 3) ? "קו 4 זיהוי אישי"
                      : ("לוקאל 03 קו " + (idx + 1));
        String access = Config.resolveAccess(ctx);
        String msg = "נבחר " + name;
        // When no access number resolves, a disabled-routing note wins over the fallback note.
        if (access != null) msg += "\nמספר גישה: " + Ui.ltr(access);
        else if (!Config.enabled(ctx)) msg += "\nשימו לב: הניתוב כבוי";
        else msg += "\nסים ישראלי - יופעל בחו\"ל";
        toast(ctx, msg);
    }

    static void openAdmin(Context ctx) {
        try {
            Intent i = new Intent(ctx, AdminActivity.class).addFlags(OPEN_FLAGS);
            ctx.startActivity(i);
        } catch (Throwable ignored) { }
    }

    static void openClient(Context ctx) {
        try {
            Intent i = new Intent(ctx, ClientActivity.class).addFlags(OPEN_FLAGS);
            ctx.startActivity(i);
        } catch (Throwable ignored) { }
    }

    static void toast(Context ctx, String msg) {
        try {
            // The application context keeps the toast independent of any activity.
            Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) { }
    }
}
