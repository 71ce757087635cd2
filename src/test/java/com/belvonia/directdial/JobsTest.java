package com.belvonia.directdial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telecom.ICallRedirectionAdapter;
import com.android.internal.telecom.ICallRedirectionService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each job run from its start in the default build, then the settings rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    static final String US_ROUTED = "+12125550101,0521234567#";

    private final Application app = RuntimeEnvironment.getApplication();

    // ---- helpers shared with CustomerTest ----

    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static List<TextView> views(Activity a) {
        List<TextView> views = new ArrayList<>();
        collect(a.getWindow().getDecorView(), views);
        return views;
    }

    static String text(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : views(a)) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /** The first view whose text contains part; EditTexts are found by their place instead. */
    static TextView view(Activity a, String part) {
        for (TextView t : views(a)) if (t.getText().toString().contains(part)) return t;
        throw new AssertionError("no view with " + part + " in\n" + text(a));
    }

    static EditText field(Activity a, int n) {
        for (TextView t : views(a)) if (t instanceof EditText && n-- == 0) return (EditText) t;
        throw new AssertionError("no field");
    }

    static void click(Activity a, String part) {
        assertTrue(view(a, part).performClick());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertStarted(Activity from, Class<? extends Activity> screen) {
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertRoleRequested(Activity from) {
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(from).getNextStartedActivity().getAction());
    }

    static <T extends Activity> T launch(Class<T> c) {
        return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    static void answer(String input) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(input);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void sim(String operator) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator(operator);
    }

    private void roleAvailable() {
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_CALL_REDIRECTION);
    }

    @Test
    public void setupScreenIsTheLauncherAndLeadsOn() {
        roleAvailable();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(SetupActivity.class.getName(),
                app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        SetupActivity a = launch(SetupActivity.class);
        assertTrue(text(a).contains("בחרו \"BELVONIA\""));
        assertEquals("BELVONIA", app.getString(R.string.app_name));
        assertEquals(R.drawable.ic_launcher, app.getApplicationInfo().icon);
        assertEquals("ניתוב BELVONIA", app.getString(R.string.tile_name));
        // The role request opens by itself once; row 1 asks again.
        assertRoleRequested(a);
        click(a, "1.  אישור הרשאת ניתוב");
        assertRoleRequested(a);
        click(a, "2.  פתיחת מסך הלקוח");
        assertStarted(a, ClientActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void clientScreenPicksLinesByTapAndKeys() {
        sim("310260");
        roleAvailable();
        ClientActivity a = launch(ClientActivity.class);
        String t = text(a);
        assertTrue(t.contains("ארה\"ב / קנדה"));
        assertTrue(t.contains(Ui.ltr("+12125550104")));
        click(a, "לוקאל 03 קו 2");
        assertEquals(1, Config.usLineIdx(app));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Ui.ltr("+12125550102")));
        assertTrue(view(a, "לוקאל 03 קו 2").getText().toString().startsWith("✔ "));
        a.onKeyDown(KeyEvent.KEYCODE_4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
        assertEquals(3, Config.usLineIdx(app));
        click(a, "לחץ כאן להפעלת חיוג אוטומטי");
        assertRoleRequested(a);
    }

    @Test
    public void clientScreenNotesFollowTheSim() {
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_REDIRECTION);
        sim("23415");
        assertTrue(text(launch(ClientActivity.class)).contains("✔ החיוג האוטומטי לישראל פעיל\n"));
        sim("42501");
        ClientActivity a = launch(ClientActivity.class);
        assertTrue(text(a).contains("סים ישראלי - חיוג רגיל ללא ניתוב."));
        assertFalse(text(a).contains("לוקאל 03"));
        a.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        assertEquals(0, Config.euLineIdx(app));
    }

    @Test
    public void headerHeldThreeSecondsAsksForAdminCode() {
        ClientActivity a = launch(ClientActivity.class);
        TextView header = view(a, "ניתוב שיחות DIALHUB");
        header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        answer("1234");
        assertNull(shadowOf(a).getNextStartedActivity());
        header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        answer(" " + Config.CODE_ADMIN_SECRET + " ");
        assertStarted(a, AdminActivity.class);
    }

    @Test
    public void secretCodesOpenTheirScreens() {
        String[] codes = {Config.CODE_ADMIN_SECRET, Config.CODES_CLIENT_SECRET[1], "OTHER"};
        String[] screens = {AdminActivity.class.getName(), ClientActivity.class.getName(), null};
        for (int i = 0; i < codes.length; i++) {
            // As the dialer does: the receivers that the manifest matches get the code explicitly.
            Intent code = new Intent("android.provider.Telephony.SECRET_CODE",
                    Uri.parse("android_secret_code://" + codes[i]));
            for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(code, 0)) {
                app.sendBroadcast(new Intent(code).setClassName(r.activityInfo.packageName, r.activityInfo.name));
            }
            idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i], started == null ? null : started.getComponent().getClassName());
        }
    }

    @Test
    public void adminPanelChangesSettings() {
        roleAvailable();
        AdminActivity a = launch(AdminActivity.class);
        assertTrue(text(a).contains("מספר גישה פעיל: " + Ui.ltr("+12125550101")));
        click(a, "ניתוב: פעיל");
        assertFalse(Config.enabled(app));
        assertTrue(text(a).contains("הניתוב כבוי\nללא ניתוב"));
        click(a, "כפה בריטניה/אירופה");
        assertEquals(Config.F_EU, Config.force(app));
        click(a, "קו 3: " + Ui.ltr("+442079460003"));
        assertEquals(2, Config.euLineIdx(app));
        click(a, "תיקון");
        assertFalse(Config.fix4477(app));
        click(a, "השהיה:");
        assertEquals(2, Config.pause(app));
        click(a, "הרשאת הפניית שיחות: ");
        assertRoleRequested(a);
        click(a, "סגירה");
        assertStarted(a, ClientActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void adminLineEditingValidates() {
        AdminActivity a = launch(AdminActivity.class);
        view(a, "קו 2: " + Ui.ltr("+12125550102")).performLongClick();
        answer("12345");
        assertEquals("מספר לא תקין - לא נשמר", ShadowToast.getTextOfLatestToast());
        assertEquals("+12125550102", Config.usLine(app, 1));
        view(a, "קו 2: ").performLongClick();
        answer("+1 (212) 555-0199");
        assertEquals("+12125550199", Config.usLine(app, 1));
        // The keypad list: item 6 is the third Europe line; an empty value restores the default.
        click(a, "עריכת מספר גישה");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        answer("");
        assertEquals("+442079460003", Config.euLine(app, 2));
        assertTrue(text(a).contains("קו 2: " + Ui.ltr("+12125550199")));
    }

    @Test
    public void adminGeneratesUnlockCodes() {
        AdminActivity a = launch(AdminActivity.class);
        field(a, 0).setText("4321");
        field(a, 1).setText("30");
        click(a, "חשב קוד פתיחה");
        long exp = License.expForRental(License.utcDay(System.currentTimeMillis()), 30);
        assertTrue(text(a).contains("קוד פתיחה: " + Ui.ltr(String.valueOf(License.code(4321, exp)))));
        field(a, 0).setText("0123");
        click(a, "חשב קוד פתיחה");
        assertTrue(text(a).contains("קוד המכשיר חייב להיות 4 ספרות"));
        field(a, 0).setText("4321");
        field(a, 1).setText("185");
        click(a, "חשב קוד פתיחה");
        assertTrue(text(a).contains("מספר הימים חייב להיות בין 0 ל-184."));
    }

    /** An ordered broadcast carrying number as its result data, as the dialler and the admin simulation send it. */
    private String ordered(Intent intent, String number) {
        String[] result = new String[1];
        app.sendOrderedBroadcast(intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number), null, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { result[0] = getResultData(); }
        }, null, 0, number, null);
        idle();
        return result[0];
    }

    private String simulate(String number) {
        return ordered(new Intent(app, OutgoingCallReceiver.class).setAction(OutgoingCallReceiver.ACTION_TEST), number);
    }

    @Test
    public void routingSimulationRepliesWithTheRoutedNumber() {
        assertEquals(US_ROUTED, simulate("0521234567"));
        assertEquals("+12125550101,0521234568#", simulate("+4477521234568"));
        assertEquals("011442081234567", simulate("011442081234567"));
    }

    private String outgoing(String number) {
        return ordered(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), number);
    }

    @Test
    public void newOutgoingCallIsRewrittenBelowApi29Only() {
        assertEquals("0521234567", outgoing("0521234567"));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals(US_ROUTED, outgoing("052-123-4567"));
            assertEquals("+12125550000", outgoing("+12125550000"));
            sim("42501");
            assertEquals("0521234567", outgoing("0521234567"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void redirectServiceRedirectsOrPlacesUnmodified() throws Exception {
        RedirectService svc = Robolectric.buildService(RedirectService.class).create().get();
        ICallRedirectionService binder = ICallRedirectionService.Stub.asInterface(
                svc.onBind(new Intent(CallRedirectionService.SERVICE_INTERFACE)));
        List<String> calls = new ArrayList<>();
        ICallRedirectionAdapter adapter = new ICallRedirectionAdapter.Stub() {
            @Override public void cancelCall() { calls.add("cancel"); }
            @Override public void placeCallUnmodified() { calls.add("unmodified"); }
            @Override public void redirectCall(Uri u, PhoneAccountHandle h, boolean confirm) {
                calls.add(u.getSchemeSpecificPart() + " " + confirm);
            }
        };
        binder.placeCall(adapter, Uri.fromParts("tel", "+972521234567", null), null, true);
        idle();
        binder.placeCall(adapter, Uri.fromParts("tel", "+12125550000", null), null, true);
        idle();
        binder.placeCall(adapter, Uri.fromParts("sip", "a@b", null), null, true);
        idle();
        assertEquals(List.of(US_ROUTED + " false", "unmodified", "unmodified"), calls);
    }

    @Test
    public void tileFollowsAndTogglesRouting() {
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_REDIRECTION);
        RoutingTileService svc = Robolectric.buildService(RoutingTileService.class).create().get();
        svc.onStartListening();
        Tile tile = svc.getQsTile();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals("ניתוב BELVONIA", tile.getLabel());
        assertEquals(Config.reason(app), tile.getSubtitle());
        svc.onClick();
        assertFalse(Config.enabled(app));
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("כבוי", tile.getSubtitle());
        svc.onClick();
        assertTrue(Config.enabled(app));
    }

    // ---- Config rules ----

    @Test
    public void configClampsAndFallsBack() {
        Config.setUsLineIdx(app, 7);
        assertEquals(0, Config.usLineIdx(app));
        Config.setUsLine(app, 2, "+15550000");
        Config.setUsLine(app, 2, "");
        assertEquals(Config.US_DEFAULT[2], Config.usLine(app, 2));
        assertEquals(Config.US_DEFAULT[0], Config.usLine(app, 9));
        Config.setPause(app, 3);
        assertEquals(1, Config.pause(app));
        // No readable SIM counts as US; a forced country overrides the SIM.
        assertEquals(Config.C_US, Config.activeCountry(app));
        sim("23415");
        assertEquals(Config.C_EU, Config.activeCountry(app));
        Config.setForce(app, Config.F_IL);
        assertEquals(Config.C_IL, Config.activeCountry(app));
        assertNull(Config.resolveAccess(app));
        assertEquals("סים ישראלי - חיוג רגיל", Config.reason(app));
        Config.setForce(app, Config.F_AUTO);
        Config.setEuLineIdx(app, 3);
        assertEquals("+442079460004", Config.resolveAccess(app));
        assertTrue(Config.reason(app).startsWith("קו 4 זיהוי אישי"));
        Config.setEnabled(app, false);
        assertNull(Config.resolveAccess(app));
    }
}
