package com.belvonia.directdial;

import static com.belvonia.directdial.JobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The customer build (com.belvonia.customer): every test starts locked. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The code the admin generator gives this device for a rental of days. */
    private int generated(int days) {
        return License.code(License.deviceCode(app),
                License.expForRental(License.utcDay(System.currentTimeMillis()), days));
    }

    private void enter(ClientActivity a, String code) {
        field(a, 0).setText(code);
        click(a, "הפעל אפליקציה");
    }

    @Test
    public void lockedClientScreenActivatesWithTheGeneratedCode() {
        assertEquals("com.belvonia.customer", app.getPackageName());
        assertEquals("DIALHUB", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        assertEquals("DIALHUB", app.getString(R.string.app_name_customer));
        SetupActivity setup = launch(SetupActivity.class);
        assertStarted(setup, ClientActivity.class);
        assertEquals(Router.NONE, Router.route(app, "0521234567").type);

        ClientActivity a = launch(ClientActivity.class);
        assertTrue(text(a).contains("קוד המכשיר שלך למסירה לנציג DIALHUB:\n" + License.deviceCode(app) + "\n"));
        enter(a, "12345");
        assertTrue(text(a).contains("יש להזין קוד הפעלה בן 6 ספרות."));
        enter(a, "099999");
        assertTrue(text(a).contains("קוד ההפעלה שגוי."));
        assertTrue(License.locked(app));

        enter(a, String.valueOf(generated(30)));
        long exp = License.expForRental(License.utcDay(System.currentTimeMillis()), 30);
        assertEquals(exp, License.exp(app));
        assertTrue(ShadowToast.showedToast("האפליקציה הופעלה עד " + Ui.ltr(License.dateOf(exp))));
        assertTrue(text(a).contains("האפליקציה בתוקף עד " + Ui.ltr(License.dateOf(exp))));
        assertTrue(text(a).contains("לוקאל 03 קו 1"));
        assertEquals(Router.ROUTE, Router.route(app, "0521234567").type);
    }

    @Test
    public void repeatedWrongCodesLockOut() {
        ClientActivity a = launch(ClientActivity.class);
        for (int i = 0; i < License.MAX_FAILS; i++) enter(a, "099999");
        assertTrue(text(a).contains("נסו שוב בעוד 30 שניות."));
        // Attempts during the lockout are refused, even the right code, and are not counted.
        enter(a, String.valueOf(generated(5)));
        assertTrue(License.locked(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(text(a).contains("קוד ההפעלה שגוי."));
        for (int i = 1; i < License.MAX_FAILS; i++) assertFalse(License.tryActivate(app, "099999"));
        assertEquals(0, License.lockoutRemainingMs(app));
        assertFalse(License.tryActivate(app, "099999"));
        assertEquals(License.LOCKOUT_MS, License.lockoutRemainingMs(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(License.tryActivate(app, " " + generated(5) + " "));
    }

    @Test
    public void expiredCodeLocksAgainAndClockRollbackDoesNotHelp() {
        assertTrue(License.tryActivate(app, String.valueOf(generated(0))));
        assertFalse(License.expired(app));
        long exp = License.exp(app);
        // A later day has been seen; the wall clock is earlier, as after setting it back.
        app.getSharedPreferences("lic", Context.MODE_PRIVATE).edit().putLong("maxSeen", exp + 1).apply();
        assertTrue(License.expired(app));
        assertTrue(License.locked(app));
        assertNull(Config.resolveAccess(app));
        ClientActivity a = launch(ClientActivity.class);
        assertTrue(text(a).contains("תוקף ההפעלה הסתיים."));
        assertEquals("נעול - התוקף הסתיים ב-" + Ui.ltr(License.dateOf(exp)), License.status(app));
    }

    @Test
    public void adminShowsLicenceStatusAndDeactivates() {
        AdminActivity a = launch(AdminActivity.class);
        assertTrue(text(a).contains("רישיון המכשיר הזה: נעול - טרם הופעל\nקוד המכשיר: "
                + Ui.ltr(String.valueOf(License.deviceCode(app)))));
        assertFalse(text(a).contains("נעילה מחדש"));
        assertTrue(License.tryActivate(app, String.valueOf(generated(30))));
        a = launch(AdminActivity.class);
        assertTrue(text(a).contains("רישיון המכשיר הזה: פעיל עד " + Ui.ltr(License.dateOf(License.exp(app)))));
        click(a, "נעילה מחדש");
        assertTrue(License.locked(app));
        assertFalse(License.expired(app));
        assertTrue(text(a).contains("נעול - טרם הופעל"));
    }
}
