/*
 * Reports whether the app holds the privilege its routing path needs: the call-redirection role on
 * API 29 and up, and the outgoing-call permission below that.
 */
package com.belvonia.directdial;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Privilege check that works across Android versions. */
final class Perm {

    private Perm() {}

    static boolean granted(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                RoleManager rm = context.getSystemService(RoleManager.class);
                return rm != null
                        && rm.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION);
            } catch (Throwable t) {
                // Any failure while querying the role counts as not granted.
                return false;
            }
        }
        return context.checkSelfPermission(
                Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED;
    }
}
