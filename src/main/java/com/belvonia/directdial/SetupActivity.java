/*
 * Guides the user to grant the routing privilege, then hands off to the client screen. Each resume
 * checks the license first, rebuilds the page from the current grant state, and asks for the
 * privilege automatically at most once per instance. Results from the system dialogs only trigger
 * a rebuild. Row 1 and key 1 do the same thing, and what that is depends on whether the privilege
 * is granted.
 */
package com.belvonia.directdial;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Setup screen: requests the call-redirection permission and links to the
 * client screen. Keys 1 and 2 act like the numbered rows.
 */
public class SetupActivity extends Activity {

    /**
     * Request codes passed to the system; the result handlers ignore them and re-render either
     * way.
     */
    private static final int REQ_ROLE = 1;
    private static final int REQ_PERM = 2;
    /**
     * Set before the first automatic request, so returning from a declined dialog, which resumes
     * the activity again, does not reopen it in a loop. Row 1 and key 1 can still ask.
     */
    private boolean asked;

    @Override
    protected void onResume() {
        super.onResume();
        if (License.locked(this)) {               // locked: straight to the client screen
            // openClient finishes this activity, so the early return skips rendering a page that
            // will not be shown.
            openClient();
            return;
        }
        render();
        if (!asked && !Perm.granted(this)) {
            asked = true;
            request();
        }
    }

    private void render() {
        LinearLayout layout = Ui.page(this);
        layout.addView(Ui.label(this, "ניתוב שיחות BELVONIA - הפעלה", 26, 0xFF4FC3F7, true));
        // Ends up holding row 1 in either layout, so that row gets initial focus and keypad or
        // D-pad users can act on it without moving focus first.
        TextView last = null;
        if (Perm.granted(this)) {
            layout.addView(Ui.label(this, "✔ ההרשאה אושרה. הניתוב פעיל.", 22, 0xFF66BB6A, true));
            last = Ui.row(this, "1.  פתיחת מסך הלקוח", v -> openClient());
            layout.addView(last);
        } else {
            layout.addView(Ui.label(this, "אשרו את האפליקציה כאפליקציית ניתוב שיחות.", 20, 0xFFFFD600, true));
            layout.addView(Ui.label(this, "בחלון שייפתח בחרו \"BELVONIA\" ואשרו.", 18, 0xFFFFFFFF, false));
            last = Ui.row(this, "1.  אישור הרשאת ניתוב", v -> request());
            layout.addView(last);
            layout.addView(Ui.row(this, "2.  פתיחת מסך הלקוח", v -> openClient()));
        }
        last.requestFocus();
    }

    private void request() {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                RoleManager rm = getSystemService(RoleManager.class);
                // The role dialog starts only when the role exists and is not yet held; otherwise
                // nothing happens and the page stays as rendered.
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION)
                        && !rm.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION)) {
                    startActivityForResult(
                            rm.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION), REQ_ROLE);
                }
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.PROCESS_OUTGOING_CALLS,
                        Manifest.permission.READ_PHONE_STATE }, REQ_PERM);
            }
        } catch (Throwable t) {
            // A role or permission request that throws leaves routing unset, so the user is told.
            Actions.toast(this, "לא ניתן לבקש את הרשאת הניתוב במכשיר זה");
        }
    }

    private void openClient() {
        // finish() removes this screen, so going back from the client screen does not return here.
        startActivity(new Intent(this, ClientActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // The result code is ignored, because render re-reads Perm.granted, which reflects
        // whatever the user chose.
        render();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        render();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_1) {
            // Mirrors row 1: a grant request while not granted, and the client screen once
            // granted.
            if (Perm.granted(this)) openClient(); else request();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_2) {
            // Opens the client screen even when the privilege is granted, where the page shows no
            // row 2.
            openClient();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
