/*
 * Derives a 4-digit number for each device from ANDROID_ID and checks a 6-digit code the user
 * enters against hashes of that number and each candidate expiry day. It keeps the matched day, a
 * failure counter, a lockout deadline and the highest day seen in a private preferences file named
 * "lic". The hashing helpers are pure, and the Context methods read and write that file.
 * tryActivate is the only method that writes an expiry; active, locked, expired and status read it
 * back against a today that never moves backward. Only the customer package is gated, and any
 * other package name counts as always active.
 */
package com.belvonia.directdial;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Code-based licensing for the belvonia.customer build.
 *
 * A 6-digit code is derived from the device's 4-digit code and an expiry day.
 * The user enters only the code; the app searches the next WINDOW_DAYS days
 * for the day whose code matches and stores that day as the expiry.
 * Repeated wrong attempts trigger a short lockout.
 */
final class License {

    /**
     * Compared in required() against the running package name to decide whether the code gate
     * applies at all.
     */
    static final String PKG_CUSTOMER = "com.belvonia.customer";
    /** Number of days after today that are searched for a matching code. */
    static final int WINDOW_DAYS = 185;
    /** Every MAX_FAILS-th wrong attempt starts a cooldown lockout. */
    static final int MAX_FAILS = 5;
    /** Lockout duration after MAX_FAILS wrong attempts (ms). */
    static final long LOCKOUT_MS = 30_000L;
    /**
     * One UTC day is 86,400,000 ms, the factor between epoch millis and every day number used
     * here.
     */
    static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private License() {}

    // First 4 bytes of SHA-256 as an unsigned 32-bit value.
    private static long first4(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8));
            // Masking each byte with 0xFFL before shifting stops negative bytes from
            // sign-extending, so the result stays in 0..2^32-1.
            return ((d[0] & 0xFFL) << 24) | ((d[1] & 0xFFL) << 16)
                    | ((d[2] & 0xFFL) << 8) | (d[3] & 0xFFL);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 4-digit device fingerprint (1000-9999). A null ANDROID_ID is hashed
     *  as an empty string, so this never throws for missing ids. */
    static int device4(String androidId) {
        String a = (androidId == null) ? "" : androidId.toLowerCase(Locale.ROOT);
        // Reducing mod 9000 and adding 1000 gives 1000..9999; a hash value of 123,456,789 leaves
        // 123,456,789 % 9000 = 3789, so the result is 4789. Lower-casing first makes ids that
        // differ only in case give the same number.
        return 1000 + (int) (first4("S2GDEV|" + a) % 9000L);
    }

    /** The 6-digit code for [device] and expiry day [day]. */
    static int code(int device, long day) {
        // The same reduction into 100000..999999: a hash of 123,456,789 leaves 156,789 and gives
        // code 256789. Because a code never starts with 0, an entry such as 012345 can never
        // match.
        return 100_000 + (int) (first4("S2G980800|" + device + "|" + day)
                % 900_000L);
    }

    /** UTC calendar-day number (epoch days), timezone-independent. */
    static long utcDay(long epochMillis) {
        // floorDiv rounds toward negative infinity, so -1 ms maps to day -1 rather than 0, and
        // each day begins at UTC midnight whatever the device's zone.
        return Math.floorDiv(epochMillis, DAY_MS);
    }

    /** Scans days in [today, today + WINDOW_DAYS] for the one whose code
     *  equals [entered]; returns that day, or -1 if none. */
    static long match(int device, int entered, long todayUtcDay) {
        // Both ends are inclusive, so 186 days are tried. The first match wins, so if two days
        // hash to the same code the earlier one becomes the expiry.
        for (long d = todayUtcDay; d <= todayUtcDay + WINDOW_DAYS; d++) {
            if (code(device, d) == entered) return d;
        }
        // -1 lies outside the valid day range, and tryActivate treats any negative result as a
        // failed attempt.
        return -1L;
    }

    /** dd/mm/yyyy for a UTC calendar-day number. */
    static String dateOf(long utcDay) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        c.setTimeInMillis(utcDay * DAY_MS);
        // Calendar months are zero-based, hence the +1.
        return String.format(Locale.ROOT, "%02d/%02d/%04d",
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    // ---- runtime state (belvonia.customer build only) ----

    private static SharedPreferences prefs(Context context) {
        // Every caller reaches the same private file, whichever Activity, Service or Receiver
        // passes its context.
        return context.getApplicationContext()
                .getSharedPreferences("lic", Context.MODE_PRIVATE);
    }

    /** Locking applies only to the belvonia.customer package. */
    static boolean required(Context context) {
        return PKG_CUSTOMER.equals(context.getPackageName());
    }

    /** Anti-rollback: only moves forward to the highest UTC day ever observed,
     *  never backward if the user sets the clock back. */
    static long today(Context context) {
        long wall = utcDay(System.currentTimeMillis());
        // The default of 0 means the first call always records the current wall-clock day.
        long max = prefs(context).getLong("maxSeen", 0L);
        if (wall > max) {
            prefs(context).edit().putLong("maxSeen", wall).apply();
            return wall;
        }
        // If the clock has been set back, the stored maximum is returned, so rewinding the date
        // cannot reopen an expired code.
        return max;
    }

    /** Stored expiry epoch-day, or -1 if no valid code is stored. */
    static long exp(Context context) {
        return prefs(context).getLong("exp", -1L);
    }

    /** Pure expiry check. */
    static boolean valid(long exp, long today) {
        // The check is inclusive: with exp 108 the device is valid on day 108 and locked from day
        // 109. A stored -1 is never valid.
        return exp >= 0L && today <= exp;
    }

    /** Active = build doesn't require locking, or it holds an unexpired valid code. */
    static boolean active(Context context) {
        return !required(context) || valid(exp(context), today(context));
    }

    /**
     * This is the exact negation of active(), so it is always false for packages other than the
     * customer one.
     */
    static boolean locked(Context context) {
        return !active(context);
    }

    /** True once a stored expiry day has passed (customer build only). */
    static boolean expired(Context context) {
        // Unlike locked(), this is false when no code was ever entered (exp -1), so callers can
        // tell a never-activated device from a lapsed one.
        return required(context) && exp(context) >= 0L
                && today(context) > exp(context);
    }

    /** This device's 4-digit code, derived from ANDROID_ID. */
    static int deviceCode(Context context) {
        // aid stays null if the settings lookup throws, and device4 then hashes an empty id, which
        // gives a fixed fallback number.
        String aid = null;
        try {
            aid = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
        }
        return device4(aid);
    }

    /** Remaining cooldown (ms) before activation may be attempted again, or 0.
     *  Caps at LOCKOUT_MS so a stale deadline can't lock out indefinitely. */
    static long lockoutRemainingMs(Context context) {
        // The deadline is stored in elapsedRealtime units, which restart from zero at boot. After
        // a reboot the stored value can lie far in the future, and the cap below bounds it to one
        // lockout period.
        long until = prefs(context).getLong("lockUntil", 0L);
        // 0 means no lockout was ever set, or a successful activation cleared it.
        if (until <= 0L) return 0L;
        long remaining = until - android.os.SystemClock.elapsedRealtime();
        if (remaining <= 0L) return 0L;
        if (remaining > LOCKOUT_MS) {
            // Rewrites the deadline to now + LOCKOUT_MS, so later calls count down normally from
            // the capped value.
            prefs(context).edit()
                    .putLong("lockUntil", android.os.SystemClock.elapsedRealtime() + LOCKOUT_MS)
                    .apply();
            return LOCKOUT_MS;
        }
        return remaining;
    }

    /**
     * Validates [input] as a 6-digit code for this device. On success stores
     * the matching day as the expiry and clears the failure counter and
     * lockout; every MAX_FAILS-th failure starts a LOCKOUT_MS lockout, during
     * which this returns false without counting the attempt.
     */
    static boolean tryActivate(Context context, String input) {
        // Checked first, so attempts made during a lockout neither reach matching nor count toward
        // the next lockout.
        if (lockoutRemainingMs(context) > 0L) return false;
        String in = (input == null) ? "" : input.trim();
        // The regex admits exactly six ASCII digits, so parseInt cannot throw. Anything else,
        // including a null input mapped to "", counts as a failure.
        long found = (in.matches("\\d{6}"))
                ? match(deviceCode(context), Integer.parseInt(in), today(context))
                : -1L;
        if (found >= 0L) {
            prefs(context).edit().putLong("exp", found)
                    .putInt("fails", 0).putLong("lockUntil", 0L).apply();
            return true;
        }
        // Only a success resets the counter, not a lockout: failures 5, 10 and 15 each start a
        // lockout, and failures 6 to 9 do not.
        int fails = prefs(context).getInt("fails", 0) + 1;
        SharedPreferences.Editor e = prefs(context).edit().putInt("fails", fails);
        if (fails % MAX_FAILS == 0) {
            e.putLong("lockUntil", android.os.SystemClock.elapsedRealtime() + LOCKOUT_MS);
        }
        e.apply();
        return false;
    }

    /** Expiry day for a rental starting on [start] lasting [days] days. */
    static long expForRental(long start, int days) {
        // With start 100 and 7 days this gives 108; because valid() is inclusive, the device stays
        // active through day 108.
        return start + days + 1L;
    }

    /** Removes the stored expiry; the failure counter is kept. */
    static void deactivate(Context context) {
        // Without exp the device reads as locked, and status reports it as not yet activated.
        prefs(context).edit().remove("exp").apply();
    }

    /** Short status string for display. */
    static String status(Context context) {
        // The checks run in order: non-customer package, no stored expiry, a passed expiry, then
        // active with its date. Dates go through Ui.ltr before being joined to the message.
        if (!required(context)) return "מכשיר השכרה - פתוח ללא קוד";
        long exp = exp(context);
        if (exp < 0L) return "נעול - טרם הופעל";
        if (today(context) > exp) return "נעול - התוקף הסתיים ב-" + Ui.ltr(dateOf(exp));
        return "פעיל עד " + Ui.ltr(dateOf(exp));
    }
}
