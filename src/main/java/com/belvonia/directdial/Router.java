/*
 * Turns a dialed string into either PASS or a routed dial string made of access number, pause and
 * local number, ending in "#". route cleans the input and stops on an empty number, a locked
 * license or an emergency number; otherwise it gathers settings from Config. decide then applies
 * its checks in order, and the first that applies settles the result. The helpers are pure string
 * functions, so decide works without a Context.
 */
package com.belvonia.directdial;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Direct-dial routing decision. Pure function of (number, captured prefs) - no
 * mutable shared state.
 *
 * Policy:
 *  - Never touch emergency numbers or short codes (6 digits or fewer).
 *  - Never touch dialer/internal codes (* # , ; p w ).
 *  - Never modify a number that already starts with an access number.
 *  - UK 4477 mobile fix always, and the +4477 landline fix when the active
 *    country is C_EU and the fix is enabled; a fixed number is routed.
 *  - Israeli numbers (+1/1 + local, +972/00972/011972/972, or local 0X) are
 *    routed as access + pause + local number + "#".
 *  - Every other number passes untouched.
 */
final class Router {

    /**
     * NONE marks a pass-through and ROUTE a rewritten number; callers act only on ROUTE.
     */
    static final int NONE = 0;
    static final int ROUTE = 2;

    /**
     * An immutable pair whose value is null for PASS.
     */
    static final class Result {
        final int type;
        final String value;

        Result(int type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * One shared pass-through result, returned instead of a new object for each untouched number.
     */
    private static final Result PASS = new Result(NONE, null);

    private static final String[] EMERGENCY = {
            "911", "112", "999", "110", "100", "101", "102", "103", "104",
            "106", "000", "08", "118", "119", "17", "18", "15", "933"
    };

    private Router() {}

    /** Strip whitespace, separators, dots, slashes and bidi marks from a dialed string. */
    static String clean(String raw) {
        if (raw == null) return "";
        // '+' and digits are kept, while spaces, hyphens, parentheses, dots, slashes, no-break
        // spaces and directional marks are removed, so "+972 (52) 123-4567" becomes
        // "+972521234567".
        return raw.replaceAll("[\\s\\-().\\u00A0\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069/]", "");
    }

    static Result route(Context context, String raw) {
        String n = clean(raw);
        // An empty cleaned string passes before any license or preference lookup.
        if (n.isEmpty()) return PASS;
        // Locked-build gate: every route decision is PASS while locked.
        if (License.locked(context)) return PASS;
        try {
            // A failing emergency check is ignored, and routing continues into decide.
            if (PhoneNumberUtils.isEmergencyNumber(n)) return PASS;
        } catch (Throwable ignored) {
        }
        return decide(n,
                Config.resolveAccess(context),
                Config.pauseString(Config.pause(context)),
                Config.activeCountry(context) == Config.C_EU,
                Config.fix4477(context),
                Config.allAccessNumbers(context));
    }

    static Result decide(String n, String accessNorm, String pauseNorm, boolean isUk,
                         boolean fix4477Enabled, List<String> accessList) {
        if (n == null || n.isEmpty()) return PASS;
        // dialer / internal codes
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            // Every routed result ends in '#', so a number that was already routed passes here
            // instead of being routed again.
            if (c == '*' || c == '#' || c == ',' || c == ';'
                    || c == 'p' || c == 'P' || c == 'w' || c == 'W') return PASS;
        }
        String bare = n.startsWith("+") ? n.substring(1) : n;
        // '+' is allowed only as the first character; any other non-digit means pass.
        if (!bare.matches("\\d+")) return PASS;              // anything odd -> leave alone
        if (bare.length() <= 6) return PASS;                 // service / short codes
        for (String em : EMERGENCY) {
            if (bare.equals(em)) return PASS;
        }
        // With no access number configured, no route can be built, so every number passes.
        if (accessNorm == null || accessNorm.isEmpty()) return PASS;   // not configured yet

        if (startsWithAccess(accessList, n)) return PASS;    // already an access number

        // ---- UK 4477 fixes -> local 0X form ----
        String fixed = null;
        // The mobile fix applies whatever the active country is: "+4477512345678" matches with
        // group "512345678" and becomes "0512345678".
        if (fix4477Mobile(n) != null) {
            fixed = fix4477Mobile(n);                         // 1. 4477 mobile -> 0X
        } else if (isUk && fix4477Enabled && fix4477Landline(n) != null) {
            fixed = fix4477Landline(n);                       // 2. +4477 landline -> 0X
        }
        if (fixed != null) {
            return new Result(ROUTE, accessNorm + pauseNorm + fixed + "#");
        }

        // ---- Israeli numbers -> local form ----
        String assisted = assistedIsraeli(n);                 // 1) +1/1 followed by an Israeli local number
        if (assisted == null) assisted = israeliLocal(n);     // 2) +972/972… or local 0X
        // With access A and pause P, "+972521234567" leads israeliLocal to strip +972 to
        // "521234567" and restore the 0, returning "0521234567", so the result is A, P,
        // 0521234567#.
        if (assisted != null) {
            return new Result(ROUTE, accessNorm + pauseNorm + assisted + "#");
        }
        // Everything else passes untouched.
        return PASS;
    }

    // ---------------- logic ----------------

    /** +4477/004477/4477/077 followed by a 9-digit number starting 5 or 7
     *  -> "0" + that number. */
    static String fix4477Mobile(String n) {
        Matcher m = MOBILE_4477.matcher(n);
        return m.matches() ? "0" + m.group(1) : null;
    }

    /** +4477 followed by an 8-digit number starting 2/3/4/8/9 -> "0" + that number. */
    static String fix4477Landline(String n) {
        Matcher m = LANDLINE_4477.matcher(n);
        return m.matches() ? "0" + m.group(1) : null;
    }

    /** Israeli number (+972/00972/011972/972 prefix, or local 0X) -> local form, else null. */
    static String israeliLocal(String n) {
        String ng;
        // A bare 972 prefix is accepted only at 11 or 12 characters, so other numbers that merely
        // begin with 972 are not taken as Israeli.
        if (n.startsWith("+972")) ng = n.substring(4);
        else if (n.startsWith("00972")) ng = n.substring(5);
        else if (n.startsWith("011972")) ng = n.substring(6);
        else if (n.startsWith("972") && (n.length() == 11 || n.length() == 12)) ng = n.substring(3);
        else ng = null;
        if (ng != null) {
            // A trunk 0 written after the country code is dropped first, so "+9720521234567" and
            // "+972521234567" give the same result.
            if (ng.startsWith("0")) ng = ng.substring(1);
            if (!ng.matches("\\d{8,10}")) return null;
            // Numbers starting with 1 after the country code are returned without a leading 0.
            if (!ng.startsWith("1")) ng = "0" + ng;   // restore canonical leading 0
            return ng;
        }
        // local fallback (mobile 05/07 / landline 02,03,04,08,09)
        if (n.matches("0[57]\\d{8}") || n.matches("0[23489]\\d{7}")) return n;
        return null;
    }

    /** '+1'/'1' followed by a 0-prefixed Israeli local number -> its local form. */
    static String assistedIsraeli(String n) {
        String rest;
        if (n.startsWith("+1")) rest = n.substring(2);
        else if (n.startsWith("1")) rest = n.substring(1);
        else return null;
        // "+10521234567" gives rest "0521234567", which israeliLocal returns unchanged, while
        // "+12125550000" returns null here.
        if (!rest.startsWith("0")) return null;            // local form only
        return israeliLocal(rest);                         // null unless it is Israeli
    }

    private static final Pattern MOBILE_4477 =
            Pattern.compile("^(?:\\+4477|004477|4477|077)([57]\\d{8})$");
    private static final Pattern LANDLINE_4477 =
            Pattern.compile("^\\+4477([23489]\\d{7})$");

    /** Strips '+' and a leading 011 or 00 international prefix. */
    private static String canon(String s) {
        // "+011972…" and "00972…" both reduce to "972…".
        String x = s.replace("+", "");
        if (x.startsWith("011")) return x.substring(3);
        return x.startsWith("00") ? x.substring(2) : x;
    }

    /** True if the number already starts with one of the access numbers. */
    static boolean startsWithAccess(List<String> access, String n) {
        if (access == null) return false;
        // Each access number is compared in four ways, and any single match means the dialed
        // number already goes through an access number.
        String nDigits = n.replace("+", "");
        String nc = canon(n);
        // Local 0X -> 44X form, to compare against access numbers stored with 44.
        String nLocalToUk = (n.startsWith("0") && !n.startsWith("00"))
                ? ("44" + n.substring(1)) : null;
        for (String a : access) {
            if (a == null || a.isEmpty()) continue;
            String ac = canon(a);
            if (nDigits.startsWith(a.replace("+", ""))) return true;       // exact (as configured)
            if (nc.startsWith(ac)) return true;                            // without international prefix
            // With access "+441234" and dialed "01234567", nLocalToUk is "441234567", which begins
            // with ac "441234", so it matches.
            if (nLocalToUk != null && ac.startsWith("44") && nLocalToUk.startsWith(ac)) return true; // local number vs 44 access
            // reverse: local 0X access number vs a 44-prefixed dialed number
            if (a.startsWith("0") && !a.startsWith("00")) {
                // With access "01234" and dialed "+441234999", nc is "441234999", which begins
                // with "441234".
                String aLocalToUk = "44" + a.substring(1);
                if (nc.startsWith(aLocalToUk)) return true;
            }
        }
        return false;
    }
}
