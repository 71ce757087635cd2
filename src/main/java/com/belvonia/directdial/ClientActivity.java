/*
 * Shows either a lock screen or the routing screen: render() builds a fresh page each time state
 * changes, which happens on resume, after activation, after a line pick, and after a role or
 * permission result. While License reports the app locked, renderLocked shows the device code and
 * a six-digit activation field, and a one-second main-thread tick counts down any lockout.
 * Otherwise render reads Config for the permission state, the enabled flag and the active country,
 * and for US or EU lists the access lines, which can be picked by tap or by keys 1–4. Holding the
 * header for three seconds, by OK key or touch, opens an admin code dialog. The pending longPress
 * and tick callbacks share one Handler and are cancelled on pause and destroy.
 */
package com.belvonia.directdial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ClientActivity extends Activity {
    /**
     * Request codes for the role and permission requests; neither result handler checks them, and
     * both simply re-render.
     */
    private static final int REQ_ROLE = 1;
    private static final int REQ_PERM = 2;

    /**
     * Both runnables are posted here, so removeCallbacks must be given the same instance that was
     * posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the runnable currently pending so that cancelHold removes exactly that one.
     */
    private Runnable longPress;
    private TextView titleView;

    private EditText codeInput;
    private TextView lockStatus;
    private Runnable tick;
    /**
     * Each renderLocked call creates a new EditText, so the digits typed so far are kept here and
     * put back into the new field.
     */
    private String typedCode = "";
    /**
     * Last error text, shown whenever no lockout countdown is running.
     */
    private String lockMessage = "";

    @Override
    protected void onResume() {
        super.onResume();
        // Below API 29, asks for the legacy permissions at most once per activity instance, and
        // only when the app is unlocked and the permissions are not already granted; askedPerms
        // stops each later resume from asking again.
        if (Build.VERSION.SDK_INT < 29 && !askedPerms && !License.locked(this) && !Perm.granted(this)) {
            askedPerms = true;
            requestRouting();
        }
        render();
    }

    private boolean askedPerms;

    /** Focusable header whose 3-second long press opens the admin-code dialog. */
    private TextView header(String text, float sp) {
        TextView t = Ui.label(this, text, sp, 0xFF4FC3F7, true);
        t.setOnTouchListener(this::onTitleTouch);
        t.setFocusable(true);
        t.setOnFocusChangeListener((v, focused) -> ((TextView) v).setTextColor(focused ? 0xFFFFD600 : 0xFF4FC3F7));
        // Remembers the newest header so that onKeyDown tests focus on the title of the page
        // currently shown.
        titleView = t;
        return t;
    }

    private void render() {
        // The locked state takes precedence over everything else on the page.
        if (License.locked(this)) {
            renderLocked();
            return;
        }
        // Clearing these makes activate and showLockStatus return early while the unlocked page is
        // shown.
        stopTick();
        codeInput = null;
        lockStatus = null;

        LinearLayout page = Ui.page(this);
        page.addView(header("ניתוב שיחות DIALHUB", 20));

        boolean perm = Perm.granted(this);
        boolean enabled = Config.enabled(this);
        int country = Config.activeCountry(this);

        TextView fix = null;
        // Only the first matching status is shown, so a missing permission hides the enabled and
        // country messages; the Israeli case gets its own label further down.
        if (!perm) {
            fix = Ui.bigButton(this, "לחץ כאן להפעלת חיוג אוטומטי לישראל", 0xFF2E7D32, v -> requestRouting());
            fix.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            page.addView(fix);
        } else if (!enabled) {
            page.addView(Ui.label(this, "הניתוב כבוי כרגע", 16, 0xFFFFD600, true));
        } else if (country != Config.C_IL) {
            page.addView(Ui.label(this, "✔ החיוג האוטומטי לישראל פעיל", 16, 0xFF66BB6A, true));
        }

        if (License.required(this)) {
            page.addView(Ui.label(this, "האפליקציה בתוקף עד " + Ui.ltr(License.dateOf(License.exp(this))),
                    13, 0xFFB0BEC5, false));
        }

        // For the Israeli country no lines are listed, so focus goes only to the permission
        // button, if there is one.
        if (country == Config.C_IL) {
            page.addView(Ui.label(this, "סים ישראלי - חיוג רגיל ללא ניתוב.", 16, 0xFFFFD600, true));
            if (fix != null) fix.requestFocus();
            return;
        }

        page.addView(Ui.label(this, (country == Config.C_US ? "ארה\"ב / קנדה" : "בריטניה / אירופה")
                + " · בחרו מספר גישה:", 14, 0xFFB0BEC5, false));

        // The index is clamped by Config, so it is always 0–3 and marks exactly one row.
        int sel = country == Config.C_US ? Config.usLineIdx(this) : Config.euLineIdx(this);
        TextView firstReachable = null;
        // Example: country US with usLineIdx 2 gives the third row a check mark and focus; tapping
        // any row calls select with that row's index.
        for (int i = 0; i < Config.LINES; i++) {
            String n = country == Config.C_US ? Config.usLine(this, i) : Config.euLine(this, i);
            final int idx = i;
            String prefix = i == sel ? "✔ " : "";
            TextView row = Ui.row(this, prefix + Config.LINE_LABELS[i] + "\n" + Ui.ltr(n),
                    16, i == sel, v -> select(idx));
            page.addView(row);
            if (i == sel && firstReachable == null) firstReachable = row;
        }
        // The permission button, when shown, keeps focus over the selected line.
        if (fix != null) fix.requestFocus();
        else if (firstReachable != null) firstReachable.requestFocus();
    }

    private void renderLocked() {
        // Saves the digits from the previous field before it is replaced.
        if (codeInput != null) typedCode = codeInput.getText().toString();

        LinearLayout page = Ui.page(this);
        TextView title = header("אפליקציית חיוג ישיר DIALHUB", 24);
        title.setGravity(Gravity.CENTER);
        page.addView(title);

        // The expiry text appears only when the lock is due to expiry; other locked states show
        // just the device code.
        if (License.expired(this)) {
            page.addView(centered(Ui.label(this,
                    "תוקף ההפעלה הסתיים. לחידוש מסרו את קוד המכשיר לנציג DIALHUB.",
                    16, 0xFFFFD600, true)));
        }
        page.addView(centered(Ui.label(this, "קוד המכשיר שלך למסירה לנציג DIALHUB:", 18, 0xFFFFFFFF, true)));

        TextView code = Ui.label(this, String.valueOf(License.deviceCode(this)), 64, 0xFFFFD600, true);
        code.setTextDirection(View.TEXT_DIRECTION_LTR);
        code.setGravity(Gravity.CENTER);
        code.setLetterSpacing(0.15f);
        page.addView(code);

        page.addView(centered(Ui.label(this, "הזינו את קוד ההפעלה (6 ספרות) שקיבלתם:", 16, 0xFFB0BEC5, false)));

        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The filter caps input at six digits, but activate still checks for exactly six because
        // fewer can be submitted.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        input.setTextColor(0xFFFFFFFF);
        input.setHintTextColor(0xFF607D8B);
        input.setHint("······");
        input.setGravity(Gravity.CENTER);
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setText(typedCode);
        // Puts the cursor after the restored digits.
        input.setSelection(input.getText().length());
        // The keyboard Done action runs the same path as the button.
        input.setOnEditorActionListener((v, id, e) -> {
            if (id == EditorInfo.IME_ACTION_DONE) {
                activate();
                return true;
            }
            return false;
        });
        codeInput = input;
        page.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        page.addView(Ui.bigButton(this, "הפעל אפליקציה", 0xFF2E7D32, v -> activate()));
        lockStatus = centered(Ui.label(this, "", 16, 0xFFEF5350, true));
        page.addView(lockStatus);
        // Called at once so that an active lockout countdown shows as soon as the page is built.
        showLockStatus();
        input.requestFocus();
    }

    private static TextView centered(TextView t) {
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private void activate() {
        // No code field exists on the unlocked page.
        if (codeInput == null) return;
        typedCode = codeInput.getText().toString().trim();
        // During a lockout the code is neither length-checked nor tried; only the countdown is
        // refreshed.
        if (License.lockoutRemainingMs(this) > 0) {
            showLockStatus();
            return;
        }
        if (typedCode.length() != 6) {
            lockMessage = "יש להזין קוד הפעלה בן 6 ספרות.";
            showLockStatus();
            return;
        }
        // On success the unlocked page is drawn first, and only then is routing requested if it is
        // not yet allowed.
        if (License.tryActivate(this, typedCode)) {
            typedCode = "";
            lockMessage = "";
            Actions.toast(this, "האפליקציה הופעלה עד " + Ui.ltr(License.dateOf(License.exp(this))));
            render();                          // straight to the normal UI
            if (!Perm.granted(this)) requestRouting();
        } else {
            lockMessage = "קוד ההפעלה שגוי. בדקו את הקוד, וודאו שהתאריך במכשיר נכון.";
            // A wrong code empties both the field and the saved digits.
            codeInput.setText("");
            typedCode = "";
            showLockStatus();
        }
    }

    private void showLockStatus() {
        if (lockStatus == null) return;
        long remaining = License.lockoutRemainingMs(this);
        if (remaining > 0) {
            // Rounds up so the countdown never shows 0 while time remains: 1500 ms gives 2 and 1
            // ms gives 1.
            long secs = (remaining + 999) / 1000;
            lockStatus.setText("יותר מדי ניסיונות שגויים. נסו שוב בעוד " + secs + " שניות.");
            // Removing any queued tick before posting keeps at most one tick pending.
            stopTick();
            tick = this::showLockStatus;
            mainHandler.postDelayed(tick, 1000);
        } else {
            // When the lockout ends, ticking stops and the last error message is shown again.
            stopTick();
            lockStatus.setText(lockMessage);
        }
    }

    private void stopTick() {
        if (tick != null) mainHandler.removeCallbacks(tick);
        tick = null;
    }

    private void select(int idx) {
        // Hands the index to Actions.pickLine, then redraws so the check mark and focus follow the
        // new choice.
        Actions.pickLine(this, idx);
        render();
    }

    private void requestRouting() {
        try {
            // On API 29 and above this asks for the call redirection role only when the role
            // exists and is not already held; below 29 it asks for the legacy call permissions.
            if (Build.VERSION.SDK_INT >= 29) {
                RoleManager rm = getSystemService(RoleManager.class);
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION)) {
                    if (!rm.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION)) {
                        startActivityForResult(
                                rm.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION), REQ_ROLE);
                    }
                } else {
                    Actions.toast(this, "המכשיר אינו תומך בהפניית שיחות");
                }
            } else {
                askedPerms = true;
                requestPermissions(new String[]{
                        android.Manifest.permission.PROCESS_OUTGOING_CALLS,
                        android.Manifest.permission.READ_PHONE_STATE}, REQ_PERM);
            }
        } catch (Throwable t) {
            // A role or permission request that throws leaves routing unset, so the user is told.
            Actions.toast(this, "לא ניתן לבקש את הרשאת הניתוב במכשיר זה");
        }
    }

    @Override
    protected void onActivityResult(int r, int result, Intent data) {
        super.onActivityResult(r, result, data);
        // Re-renders whatever the result code, so the page reflects the current state of the role.
        render();
    }

    @Override
    public void onRequestPermissionsResult(int r, String[] p, int[] g) {
        render();
    }

    // --- 3-second long-press on the header -> admin secret code ---

    private void startHold() {
        // Cancelling first means a repeated press restarts the full three seconds.
        cancelHold();
        longPress = this::askAdminCode;
        mainHandler.postDelayed(longPress, 3000);
    }

    private void cancelHold() {
        if (longPress != null) mainHandler.removeCallbacks(longPress);
        longPress = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down starts the timer, so auto-repeat while the key is held does not
        // keep restarting it.
        if (isOk(keyCode) && titleView != null && titleView.isFocused()) {
            if (event.getRepeatCount() == 0) startHold();
            return true;
        }
        // Keys 1–4 map to indexes 0–3 (KEYCODE_3 gives 2), and only when the lines are actually
        // shown: unlocked and not Israeli.
        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_4
                && !License.locked(this) && Config.activeCountry(this) != Config.C_IL) {
            select(keyCode - KeyEvent.KEYCODE_1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any OK key release cancels the hold, whether or not the title still has focus.
        if (isOk(keyCode)) cancelHold();
        return super.onKeyUp(keyCode, event);
    }

    private boolean onTitleTouch(View v, MotionEvent e) {
        // Returning true consumes every touch on the title, so only press and release matter.
        if (e.getAction() == MotionEvent.ACTION_DOWN) startHold();
        else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) cancelHold();
        return true;
    }

    private void askAdminCode() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle("קוד")
                .setView(input)
                .setPositiveButton("אישור", (d, w) -> {
                    String code = input.getText().toString().trim();
                    // Only an exact match after trimming opens the admin screen; anything else
                    // just closes the dialog.
                    if (Config.CODE_ADMIN_SECRET.equals(code)) {
                        startActivity(new Intent(this, AdminActivity.class));
                    }
                })
                .setNegativeButton("ביטול", null)
                .show();
    }

    @Override
    protected void onPause() {
        cancelHold();
        stopTick();
        // Saved so that the locked page rebuilt on resume shows the same digits.
        if (codeInput != null) typedCode = codeInput.getText().toString();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cancelHold();
        stopTick();
        super.onDestroy();
    }

    /**
     * Treats the D-pad centre, Enter and numpad Enter keys alike as OK.
     */
    private static boolean isOk(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }
}
