package com.belvonia.directdial;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/** The pure rules under routing, country groups, secret codes and the licence codes. */
public class RulesTest {

    private static final String A = "+12125550101";
    private static final List<String> ACCESS = List.of(A, "+442079460001");

    private static String decide(String n, boolean uk, boolean fix) {
        return Router.decide(n, A, ",", uk, fix, ACCESS).value;
    }

    @Test
    public void israeliNumbersAreRoutedInLocalForm() {
        for (String n : new String[]{"+972521234567", "00972521234567", "011972521234567", "972521234567",
                "+9720521234567", "0521234567", "+10521234567"}) {
            assertEquals(n, A + ",0521234567#", decide(n, false, true));
        }
        assertEquals(A + ",031234567#", decide("031234567", false, true));
        assertEquals(A + ",1800123456#", decide("+9721800123456", false, true));
        assertEquals("+972521234567", Router.clean("\u2066+972 (52) 123-4567\u2069"));
    }

    @Test
    public void otherNumbersPass() {
        for (String n : new String[]{"*31#0521234567", "0521234567#", "052123", "+97252a1234567",
                "+12125550000", "9721234567890", "+12125550101999", "02079460001123", "011442081234567"}) {
            assertNull(n, decide(n, true, true));
        }
        assertNull(Router.decide("0521234567", null, ",", false, true, ACCESS).value);
        assertTrue(Router.startsWithAccess(List.of("02079460001"), "+442079460001123"));
    }

    @Test
    public void fix4477MobileAlwaysLandlineOnlyInUkWithTheFixOn() {
        assertEquals(A + ",0521234568#", decide("+4477521234568", false, false));
        assertEquals(A + ",0721234568#", decide("077721234568", false, false));
        assertEquals(A + ",025381234#", decide("+447725381234", true, true));
        assertNull(decide("+447725381234", false, true));
        assertNull(decide("+447725381234", true, false));
    }

    @Test
    public void countryGroupsAndSecretCodes() {
        assertEquals(Config.C_IL, Config.countryGroup(425));
        assertEquals(Config.C_US, Config.countryGroup(302));
        assertEquals(Config.C_US, Config.countryGroup(316));
        assertEquals(Config.C_EU, Config.countryGroup(317));
        assertEquals(Config.C_EU, Config.countryGroup(309));
        assertEquals(Config.SC_ADMIN, Config.secretTarget(Config.CODE_ADMIN_SECRET));
        assertEquals(Config.SC_CLIENT, Config.secretTarget(Config.CODES_CLIENT_SECRET[0]));
        assertEquals(Config.SC_NONE, Config.secretTarget(null));
        assertEquals(Config.SC_NONE, Config.secretTarget(Config.CODE_ADMIN_SECRET.toLowerCase()));
    }

    @Test
    public void licenceCodesMatchTheirDayWithinTheWindow() {
        assertEquals(License.device4("AbC123"), License.device4("abc123"));
        assertEquals(License.device4(""), License.device4(null));
        int dev = License.device4("abc123");
        assertTrue(dev >= 1000 && dev <= 9999);
        long today = 20000;
        int last = License.code(dev, today + License.WINDOW_DAYS);
        assertTrue(last >= 100_000 && last <= 999_999);
        assertEquals(today + License.WINDOW_DAYS, License.match(dev, last, today));
        assertEquals(-1, License.match(dev, 99_999, today));
        assertEquals(108, License.expForRental(100, 7));
        assertTrue(License.valid(108, 108));
        assertFalse(License.valid(108, 109));
        assertFalse(License.valid(-1, 0));
        assertEquals(-1, License.utcDay(-1));
        assertEquals("02/01/1970", License.dateOf(1));
    }
}
