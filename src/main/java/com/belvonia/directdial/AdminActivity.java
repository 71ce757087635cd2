/*
 * Builds an admin screen as one vertical page of rows, each of which changes a setting through
 * Config or License and then rebuilds the page through render. Views are thrown away on each
 * rebuild, so every label and check mark is recomputed from Config, Perm and License. Only the
 * unlock-code generator keeps its own state, in three strings that carry the typed text and the
 * last result across rebuilds. runTest sends sample numbers to OutgoingCallReceiver as ordered
 * broadcasts and shows one summary once every reply has arrived.
 */
package com.belvonia.directdial;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Internal admin panel. */
public class AdminActivity extends Activity {

    /**
     * Rebuilds on every return to the foreground, so the shown settings and permission state match
     * current values.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    /**
     * These point at the views of the latest render and are null before the first one, which the
     * null checks in render rely on.
     */
    private EditText genDev, genDays;
    private TextView genOut;
    /**
     * Plain strings outlive the discarded views; genResult is shown again in the new genOut after
     * each rebuild.
     */
    private String genDevText = "", genDaysText = "", genResult = "";

    private void render() {
        // Preserve in-progress generator fields across re-renders.
        if (genDev != null) genDevText = genDev.getText().toString();
        if (genDays != null) genDaysText = genDays.getText().toString();

        // Each render starts from a fresh page from Ui.page and re-adds every row.
        LinearLayout root = Ui.page(this);
        root.addView(Ui.label(this, "תפריט מנהל - BELVONIA", 22, 0xFF4FC3F7, true));

        // A null access number means no routing applies; the label then turns yellow with the
        // no-routing text instead of green with the number.
        String access = Config.resolveAccess(this);
        root.addView(Ui.label(this, Config.reason(this)
                + (access != null ? "\nמספר גישה פעיל: " + Ui.ltr(access) : "\nללא ניתוב"),
                16, access != null ? 0xFF66BB6A : 0xFFFFD600, true));

        if (!Perm.granted(this)) {
            root.addView(Ui.label(this, "⚠ הרשאת הפניית שיחות לא אושרה", 16, 0xFFEF5350, true));
        }

        // Enable / disable master switch.
        TextView toggle = row("ניתוב: " + (Config.enabled(this)
                ? "פעיל (לחצו לכיבוי)" : "כבוי (לחצו להפעלה)"),
                () -> Config.setEnabled(this, !Config.enabled(this)));
        // Kept in a variable so it can take focus once the page is built.
        root.addView(toggle);

        // Forced country mode.
        root.addView(Ui.label(this, "מצב מדינה:", 15, 0xFFB0BEC5, false));
        // Country modes are the F_* codes; each row passes its own value and forceRow marks the
        // one equal to the stored mode.
        int force = Config.force(this);
        root.addView(forceRow("אוטומטי לפי הסים (MCC)", Config.F_AUTO, force));
        root.addView(forceRow("כפה ארה\"ב/קנדה", Config.F_US, force));
        root.addView(forceRow("כפה בריטניה/אירופה", Config.F_EU, force));
        root.addView(forceRow("כפה ישראל (ללא ניתוב)", Config.F_IL, force));

        // Two line lists (4 each): US/Canada and UK/Europe.
        root.addView(Ui.label(this, "מספרי גישה ארה\"ב/קנדה (לחיצה=בחירה, לחיצה ארוכה=עריכה):",
                15, 0xFFB0BEC5, false));
        int usSel = Config.usLineIdx(this);
        // Four slots per region; lineRow adds an extra tag to slot index 3.
        for (int i = 0; i < Config.LINES; i++) root.addView(lineRow(true, i, usSel));
        root.addView(Ui.label(this, "מספרי גישה בריטניה/אירופה (לחיצה=בחירה, לחיצה ארוכה=עריכה):",
                15, 0xFFB0BEC5, false));
        int euSel = Config.euLineIdx(this);
        for (int i = 0; i < Config.LINES; i++) root.addView(lineRow(false, i, euSel));
        root.addView(row("עריכת מספר גישה (למכשירי מקשים)", this::chooseLineToEdit));

        // 4477 fix toggle.
        root.addView(row("תיקון \u200e+4477\u200e לקווים נייחים באירופה: "
                + (Config.fix4477(this) ? "פעיל" : "כבוי"),
                () -> Config.setFix4477(this, !Config.fix4477(this))));

        // Pause mode toggle.
        root.addView(row("השהיה: " + (Config.pause(this) == 2
                ? "שני פסיקים (4 שניות)" : "פסיק אחד (2 שניות, ברירת מחדל)"),
                () -> Config.setPause(this,
                        Config.pause(this) == 2 ? 1 : 2)));

        // Unlock-code generator for a client device.
        root.addView(Ui.label(this, "מחולל קוד פתיחה ללקוח:", 17, 0xFF4FC3F7, true));
        root.addView(Ui.label(this, "קוד המכשיר של הלקוח (4 ספרות):", 15, 0xFFB0BEC5, false));
        // Digit fields are restored from the saved strings; the device field caps input at 4
        // characters and the days field at 3.
        genDev = numField(4, genDevText); root.addView(genDev, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(Ui.label(this, "מספר ימי השכרה מהיום:", 15, 0xFFB0BEC5, false));
        genDays = numField(3, genDaysText); root.addView(genDays, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Uses Ui.row directly rather than row, so pressing it does not rebuild the page; generate
        // updates genOut in place.
        root.addView(Ui.row(this, "חשב קוד פתיחה", 18, false, v -> generate()));
        genOut = Ui.label(this, genResult, 22, 0xFF66BB6A, true); root.addView(genOut);

        // This device's own license status.
        if (License.required(this)) {
            root.addView(Ui.label(this, "רישיון המכשיר הזה: " + License.status(this)
                    + "\nקוד המכשיר: " + Ui.ltr(String.valueOf(License.deviceCode(this))),
                    15, License.locked(this) ? 0xFFEF5350 : 0xFF66BB6A, true));
            // The re-lock row appears only when License.exp returns a non-negative value.
            if (License.exp(this) >= 0) {
                root.addView(row("נעילה מחדש של המכשיר הזה (ביטול הפעלה)", () -> {
                    License.deactivate(this);
                }));
            }
        }

        // Common actions.
        root.addView(Ui.row(this, "הרשאת הפניית שיחות: " + (Perm.granted(this)
                ? "מאושרת ✔" : "לחצו לאישור"), 18, false, v -> requestRole()));
        root.addView(Ui.row(this, "בדיקת סימולציית ניתוב", 18, false, v -> runTest()));
        root.addView(Ui.row(this, "סגירה", 18, false, v -> finishTo()));
        // Focus goes to the routing switch after each rebuild so key navigation starts from a
        // known row.
        toggle.requestFocus();
    }

    /**
     * Numeric single-line field with a length cap and left-to-right text.
     */
    private EditText numField(int max, String init) {
        EditText et = new EditText(this);
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        et.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(max) });
        et.setTextSize(22); et.setTextColor(0xFFFFFFFF); et.setTextDirection(android.view.View.TEXT_DIRECTION_LTR); et.setSingleLine(true);
        et.setText(init);
        return et;
    }

    /**
     * Reads both fields, checks ranges, and on success builds the code from today's UTC day.
     * Example: device 4321 and 30 days give exp = License.expForRental(utcDay(now), 30) and code =
     * License.code(4321, exp).
     */
    private void generate() {
        genDevText = genDev.getText().toString().trim(); genDaysText = genDays.getText().toString().trim();
        int dev = -1, days = -1;
        // A parse failure leaves -1, which then fails the range checks. "0123" parses to 123 and
        // is rejected as below 1000.
        try { dev = Integer.parseInt(genDevText); } catch (NumberFormatException ignored) {}
        try { days = Integer.parseInt(genDaysText); } catch (NumberFormatException ignored) {}
        boolean ok;
        if (dev < 1000 || dev > 9999) { genResult = "קוד המכשיר חייב להיות 4 ספרות (1000 עד 9999)."; ok = false; }
        else if (days < 0 || days > 184) { genResult = "מספר הימים חייב להיות בין 0 ל-184."; ok = false; }
        else {
            long exp = License.expForRental(License.utcDay(System.currentTimeMillis()), days);
            genResult = "קוד פתיחה: " + Ui.ltr(String.valueOf(License.code(dev, exp)))
                    + "\nבתוקף עד " + Ui.ltr(License.dateOf(exp)) + " (כולל יום רזרבה)";
            ok = true;
        }
        // Green on success, red on a range error.
        genOut.setTextColor(ok ? 0xFF66BB6A : 0xFFEF5350); genOut.setText(genResult);
    }

    /**
     * Runs the action first so that render reads the updated setting.
     */
    private TextView row(String text, Runnable action) {
        return Ui.row(this, text, 18, false, v -> { action.run(); render(); });
    }

    /**
     * The boolean given to Ui.row is true only for the current mode.
     */
    private TextView forceRow(String label, int value, int current) {
        return Ui.row(this, (value == current ? "✔ " : "") + label, 18, value == current,
                v -> { Config.setForce(this, value); render(); });
    }

    /**
     * A tap stores this slot as the region's selected line; a long press opens the editor.
     */
    private TextView lineRow(boolean us, int idx, int selIdx) {
        String num = us ? Config.usLine(this, idx) : Config.euLine(this, idx);
        TextView r = Ui.row(this, (idx == selIdx ? "✔ " : "") + "קו " + (idx + 1)
                        + (idx == 3 ? " (זיהוי אישי)" : "") + ": " + Ui.ltr(num),
                18, idx == selIdx, v -> {
                    if (us) Config.setUsLineIdx(this, idx); else Config.setEuLineIdx(this, idx);
                    render();
                });
        // Returning true consumes the long press.
        r.setOnLongClickListener(v -> { editLine(us, idx); return true; });
        return r;
    }

    /**
     * Edits one stored line number; the dialog tells the user that an empty value returns the slot
     * to its built-in number.
     */
    private void editLine(boolean us, int idx) {
        String current = us ? Config.usLine(this, idx) : Config.euLine(this, idx);
        EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_PHONE); input.setText(current);
        input.setSelection(input.getText().length());
        new AlertDialog.Builder(this)
                .setTitle((us ? "ארה\"ב/קנדה" : "בריטניה/אירופה") + " - קו " + (idx + 1))
                .setMessage("השאירו ריק לחזרה למספר המובנה.").setView(input)
                .setPositiveButton("שמירה", (dialog, which) -> {
                    String v = Router.clean(input.getText().toString());
                    // Accepts an empty value, or an optional plus followed by 6 to 16 digits after
                    // Router.clean. "+972521234567" (12 digits) is saved; "12345" is rejected.
                    if (v.isEmpty() || v.matches("\\+?\\d{6,16}")) {
                        if (us) Config.setUsLine(this, idx, v); else Config.setEuLine(this, idx, v);
                    } else Actions.toast(this, "מספר לא תקין - לא נשמר");
                    // Rebuilds even when the value was rejected, so the row always shows what is
                    // stored.
                    render();
                }).setNegativeButton("ביטול", null).show();
    }

    /** Pick which number to edit (useful on keyboard/DPAD devices without long-press). */
    private void chooseLineToEdit() {
        // Items 0 to 3 are the US slots and 4 to 7 the Europe slots. Tapping item 6 calls
        // editLine(false, 2), which is the third Europe line.
        String[] items = new String[8];
        for (int i = 0; i < 4; i++) {
            items[i] = "ארה\"ב קו " + (i + 1) + ": " + Ui.ltr(Config.usLine(this, i));
            items[4 + i] = "אירופה קו " + (i + 1) + ": " + Ui.ltr(Config.euLine(this, i));
        }
        new AlertDialog.Builder(this).setTitle("איזה מספר לערוך?")
                .setItems(items, (dialog, which) -> editLine(which < 4, which % 4))
                .setNegativeButton("ביטול", null).show();
    }

    /** Requests the call-redirection role, or the outgoing-call permissions before Android 10. */
    private void requestRole() {
        // Any failure is swallowed and the screen stays as it is.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                RoleManager rm = getSystemService(RoleManager.class);
                // Asks only when the role exists and is not held yet. Request code 1.
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION)
                        && !rm.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION))
                    startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION), 1);
            } else {
                // Request code 2; both grants are needed before Android 10.
                requestPermissions(new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS,
                        Manifest.permission.READ_PHONE_STATE}, 2);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Both callbacks ignore request codes and results and only rebuild, which refreshes the
     * permission rows.
     */
    @Override protected void onActivityResult(int r, int c, Intent d) { super.onActivityResult(r, c, d); render(); }
    @Override public void onRequestPermissionsResult(int rc, String[] p, int[] g) { render(); }

    private void finishTo() {
        // CLEAR_TOP drops activities stacked above an existing ClientActivity before this one
        // finishes.
        startActivity(new Intent(this, ClientActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /** Runs sample numbers through the outgoing-call receiver and shows how each one is routed. */
    private void runTest() {
        // Each entry is a label and a dialed number.
        final String[][] tests = {
                {"חיוג רגיל", "0521234567"},
                {"חזרה לשיחה נכנסת", "+972521234567"},
                {"קידומת 011", "011972521234567"},
                {"קידומת 00", "00972521234567"},
                {"נייד ישראלי שהגיע כ-4477", "+4477521234568"},
                {"נייח ישראלי שהגיע כ-4477", "+447725381234"},
                {"לונדון (צריך לצאת ישיר)", "011442081234567"},
        };
        // Replies can arrive in any order, so results are stored by index. The count sits in an
        // array because the anonymous receiver can only capture final variables.
        final String[] out = new String[tests.length];
        final int[] done = {0};
        for (int i = 0; i < tests.length; i++) {
            final int idx = i;
            final String number = tests[i][1];
            BroadcastReceiver rx = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent intent) {
                    out[idx] = getResultData();
                    // The summary opens once, when the last of the replies arrives.
                    if (++done[0] == tests.length) showTest(tests, out);
                }
            };
            // The initial result data is the dialed number, so getResultData returns the number
            // unchanged unless the receiver rewrites it.
            sendOrderedBroadcast(new Intent(AdminActivity.this, OutgoingCallReceiver.class)
                            .setAction(OutgoingCallReceiver.ACTION_TEST)
                            .putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                    null, rx, null, 0, number, null);
        }
    }

    private void showTest(String[][] tests, String[] out) {
        // Reads the access number again when the summary is shown.
        String acc = Config.resolveAccess(this);
        StringBuilder sb = new StringBuilder();
        sb.append(Config.reason(this)).append("\nמספר גישה: ")
                .append(acc != null ? Ui.ltr(acc) : "אין").append("\n\n");
        for (int i = 0; i < tests.length; i++) {
            // A null result or one equal to the dialed number counts as direct. An empty string
            // differs from the number, so it counts as routed and is shown as the empty marker.
            boolean changed = out[i] != null && !out[i].equals(tests[i][1]);
            sb.append("• ").append(tests[i][0]).append("\n")
                    .append("   חויג: ").append(Ui.ltr(tests[i][1])).append("\n")
                    .append("   תוצאה: ").append(Ui.ltr(out[i] == null || out[i].isEmpty() ? "(ריק)" : out[i])).append("\n")
                    .append("   ").append(changed ? "✔ נותב" : "➡ ישיר ללא ניתוב")
                    .append("\n\n");
        }
        new AlertDialog.Builder(this).setTitle("בדיקת סימולציה")
                .setMessage(sb.toString()).setPositiveButton("סגירה", null).show();
    }
}
