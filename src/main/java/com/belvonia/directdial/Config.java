package com.belvonia.directdial;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/** Persisted settings + the routing decision. */
final class Config {

    static final int LINES = 4;
    static final int PAUSE_DEFAULT = 1;        // pause count (1 or 2)

    /**
     * Country groups returned by activeCountry and countryGroup.
     */
    static final int C_IL = 0, C_US = 1, C_EU = 2;

    static final String[] US_DEFAULT = {"+12125550101", "+12125550102", "+12125550103", "+12125550104"};
    static final String[] EU_DEFAULT = {"+442079460001", "+442079460002", "+442079460003", "+442079460004"};
    static final String[] LINE_LABELS = {"לוקאל 03 קו 1 רגיל", "לוקאל 03 קו 2 חלופי",
            "לוקאל 03 קו 3 חלופי", "קו 4 — למי שהזמין זיהוי אישי בלבד"};

    // Client secret codes and the admin-panel secret code.
    static final String[] CODES_CLIENT_SECRET = {"CLIENT_CODE_1", "CLIENT_CODE_2"};
    static final String CODE_ADMIN_SECRET = "ADMIN_CODE_PLACEHOLDER";

    // Results of secretTarget.
    static final int SC_NONE = 0, SC_CLIENT = 1, SC_ADMIN = 2;

    /**
     * Exact string match; the admin code is checked first, so it wins if it also appears among the
     * client codes, and null gives SC_NONE.
     */
    static int secretTarget(String digits) {
        if (digits == null) return SC_NONE;
        if (CODE_ADMIN_SECRET.equals(digits)) return SC_ADMIN;
        for (String c : CODES_CLIENT_SECRET) if (c.equals(digits)) return SC_CLIENT;
        return SC_NONE;
    }

    static final int F_AUTO = 0, F_US = 1, F_EU = 2, F_IL = 3;

    private Config() {}

    /**
     * Uses the application context so that every caller reads the same preferences file.
     */
    private static SharedPreferences p(Context c) {
        return c.getApplicationContext().getSharedPreferences("cfg", Context.MODE_PRIVATE);
    }

    /**
     * Routing is on unless it has been explicitly switched off.
     */
    static boolean enabled(Context c) { return p(c).getBoolean("enabled", true); }
    static void setEnabled(Context c, boolean v) { p(c).edit().putBoolean("enabled", v).apply(); }

    // Force pick persisted as an absolute F_* code (0=Auto,1=US,2=EU,3=IL).
    static int force(Context c) { return p(c).getInt("force", F_AUTO); }
    static void setForce(Context c, int v) { p(c).edit().putInt("force", v).apply(); }

    // Toggle for the 4477 workaround, on by default.
    static boolean fix4477(Context c) { return p(c).getBoolean("fix4477", true); }
    static void setFix4477(Context c, boolean v) { p(c).edit().putBoolean("fix4477", v).apply(); }

    /**
     * Clamped on both read and write, so a stored 7 reads as 0.
     */
    static int usLineIdx(Context c) { return clamp(p(c).getInt("usIdx", 0)); }
    static void setUsLineIdx(Context c, int v) { p(c).edit().putInt("usIdx", clamp(v)).apply(); }
    static int euLineIdx(Context c) { return clamp(p(c).getInt("euIdx", 0)); }
    static void setEuLineIdx(Context c, int v) { p(c).edit().putInt("euIdx", clamp(v)).apply(); }

    /**
     * A missing or empty stored number falls back to the default at the same clamped index, so
     * saving "" restores the default.
     */
    static String usLine(Context c, int i) {
        String s = p(c).getString("usN" + clamp(i), null);
        return (s == null || s.isEmpty()) ? US_DEFAULT[clamp(i)] : s;
    }
    static void setUsLine(Context c, int i, String v) {
        p(c).edit().putString("usN" + clamp(i), v).apply();
    }
    static String euLine(Context c, int i) {
        String s = p(c).getString("euN" + clamp(i), null);
        return (s == null || s.isEmpty()) ? EU_DEFAULT[clamp(i)] : s;
    }
    static void setEuLine(Context c, int i, String v) {
        p(c).edit().putString("euN" + clamp(i), v).apply();
    }

    // Pause after the access number: 1 or 2 pauses.
    static int pause(Context c) {
        // Any stored value other than 2 reads as 1.
        return p(c).getInt("pause", PAUSE_DEFAULT) == 2 ? 2 : 1;
    }
    static void setPause(Context c, int seconds) {
        p(c).edit().putInt("pause", seconds == 2 ? 2 : 1).apply();
    }
    /**
     * Each comma is one dialler pause character.
     */
    static String pauseString(int seconds) { return seconds == 2 ? ",," : ","; }

    /** Effective country after applying the force override. */
    static int activeCountry(Context c) {
        // A forced country overrides the SIM; without one, an unreadable MCC (-1) is treated as
        // US.
        int f = force(c);
        if (f == F_US) return C_US;
        if (f == F_EU) return C_EU;
        if (f == F_IL) return C_IL;
        int mcc = simMcc(c);
        return mcc < 0 ? C_US : countryGroup(mcc);
    }

    static int activeLineIdx(Context c) {
        return activeCountry(c) == C_US ? usLineIdx(c) : euLineIdx(c);
    }

    /** Access number to route an outgoing call through, or null = don't touch.
     *  A locked app never routes. */
    static String resolveAccess(Context c) {
        // The lock is checked before anything else, so a locked app returns null even when routing
        // is enabled.
        if (License.locked(c)) return null;          // app not authorised -> never route
        if (!enabled(c)) return null;
        int cc = activeCountry(c);
        if (cc == C_IL) return null;
        return cc == C_US ? usLine(c, usLineIdx(c)) : euLine(c, euLineIdx(c));
    }

    /**
     * Follows the same order of checks as resolveAccess, so the text matches the routing decision.
     */
    static String reason(Context c) {
        if (License.locked(c)) return "האפליקציה נעולה - חיוג רגיל ללא ניתוב";
        if (!enabled(c)) return "הניתוב כבוי";
        int cc = activeCountry(c);
        if (cc == C_IL) return "סים ישראלי - חיוג רגיל";
        String region = cc == C_US ? "ארה\"ב/קנדה" : "אירופה/בריטניה";
        int idx = activeLineIdx(c);
        String line = (idx == 3) ? "קו 4 זיהוי אישי · " : ("לוקאל 03 קו " + (idx + 1) + " · ");
        return line + region;
    }

    /** All configured access numbers (8). */
    static List<String> allAccessNumbers(Context c) {
        // Numbers are interleaved as US 0, EU 0, US 1, and so on.
        List<String> l = new ArrayList<>();
        for (int i = 0; i < LINES; i++) {
            l.add(usLine(c, i));
            l.add(euLine(c, i));
        }
        return l;
    }

    // ---- SIM info ----

    private static TelephonyManager voiceTm(Context c) {
        // Prefers a manager tied to the default voice subscription; an invalid id or any failure
        // falls back to the default manager.
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return null;
        try {
            int sub = SubscriptionManager.getDefaultVoiceSubscriptionId();
            if (sub != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                TelephonyManager v = tm.createForSubscriptionId(sub);
                if (v != null) return v;
            }
        } catch (Throwable ignored) {
        }
        return tm;
    }

    static int simMcc(Context c) {
        TelephonyManager tm = voiceTm(c);
        if (tm == null) return -1;
        String op = null;
        try { op = tm.getSimOperator(); } catch (Throwable ignored) {}
        // Falls back to the network operator when the SIM operator is missing or shorter than
        // three characters.
        if (op == null || op.length() < 3) {
            try { op = tm.getNetworkOperator(); } catch (Throwable ignored) {}
        }
        if (op == null || op.length() < 3) return -1;
        // The first three digits form the MCC; a non-numeric prefix gives -1.
        try { return Integer.parseInt(op.substring(0, 3)); } catch (NumberFormatException e) { return -1; }
    }

    private static int clamp(int i) { return (i < 0 || i >= LINES) ? 0 : i; }

    /**
     * Example: MCC 425 gives C_IL, 302 or 310–316 gives C_US, and any other value, such as 234,
     * gives C_EU.
     */
    static int countryGroup(int mcc) {
        if (mcc == 425) return C_IL;
        if (mcc == 302 || (mcc >= 310 && mcc <= 316)) return C_US;
        return C_EU;
    }
}
