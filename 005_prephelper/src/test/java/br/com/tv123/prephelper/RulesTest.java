/*
 * Calls DolphinRules and RockchipRules directly, without any device. The tests check how each
 * accepts a build only when every identity field matches exactly. They also check that OEM and
 * Store digests are tied to their package, UID, enabled state and exact case. Unknown Rockchip
 * builds make table lookups throw instead of returning empty.
 */
package br.com.tv123.prephelper;

import static org.junit.Assert.*;

import org.junit.Test;

/** DolphinRules and RockchipRules. */
public class RulesTest {
    /**
     * Column 1 of the first two rows of DolphinRules.hashes() holds the digests. The asserts below
     * require row 0 to be netservice's and row 1 the launcher's.
     */
    private static final String NETSERVICE = DolphinRules.hashes()[0][1], LAUNCHER = DolphinRules.hashes()[1][1];

    @Test
    public void dolphinMatchesOnlyTheExactBuild() {
        assertTrue(DolphinRules.matches("sun8iw7p1", "dolphin-fvd-p1", 24, DolphinRules.FP));
        // A single differing field fails the match, whether it is the SDK level (25 here) or the
        // device name.
        assertFalse(DolphinRules.matches("sun8iw7p1", "dolphin-fvd-p1", 25, DolphinRules.FP));
        assertFalse(DolphinRules.matches("sun8iw7p1", "dolphin-fvd-p2", 24, DolphinRules.FP));
        // Null fields give false instead of throwing.
        assertFalse(DolphinRules.matches(null, null, 24, null));
    }

    @Test
    public void dolphinOemAndStoreDigests() {
        assertTrue(DolphinRules.oemAllowed("com.android.netservice", 1000, true, NETSERVICE));
        // netservice accepts more than one digest. Digests belong to their package: the launcher
        // rejects netservice's digests.
        assertTrue(DolphinRules.oemAllowed("com.android.netservice", 1000, true, DolphinRules.NETSERVICE_360));
        assertTrue(DolphinRules.oemAllowed("com.android.netservice", 1000, true, DolphinRules.NETSERVICE_360_0034));
        assertTrue(DolphinRules.oemAllowed("com.droidlogic.mboxlauncher", 1000, true, LAUNCHER));
        assertFalse(DolphinRules.oemAllowed("com.droidlogic.mboxlauncher", 1000, true, DolphinRules.NETSERVICE_360));
        assertFalse(DolphinRules.oemAllowed("com.droidlogic.mboxlauncher", 1000, true, NETSERVICE));
        // UID 10001 fails, and a disabled package fails too.
        assertFalse(DolphinRules.oemAllowed("com.android.netservice", 10001, true, NETSERVICE));
        assertFalse(DolphinRules.oemAllowed("com.android.netservice", 1000, false, NETSERVICE));
        // Digests are compared case-sensitively, so an uppercased copy is rejected.
        assertFalse(DolphinRules.oemAllowed("com.android.netservice", 1000, true, NETSERVICE.toUpperCase()));
        assertTrue(DolphinRules.storeAllowed(80795200, DolphinRules.STORE_HASH));
        // storeAllowed needs both the exact number 80795200 (one more fails) and STORE_HASH.
        assertFalse(DolphinRules.storeAllowed(80795201, DolphinRules.STORE_HASH));
        assertFalse(DolphinRules.storeAllowed(80795200, NETSERVICE));
    }

    @Test
    public void rockchipIdentifiesBothBuildsOnItsHardwareOnly() {
        assertEquals(RockchipRules.MXQ, RockchipRules.identify("rk30board", "rk322x_box", 25, RockchipRules.MXQ_FP));
        assertEquals(RockchipRules.MRQ, RockchipRules.identify("rk30board", "rk322x_box", 25, RockchipRules.MRQ_FP));
        // identify returns "" rather than throwing when the board, SDK level or fingerprint does
        // not fit.
        assertEquals("", RockchipRules.identify("sun8iw7p1", "rk322x_box", 25, RockchipRules.MXQ_FP));
        assertEquals("", RockchipRules.identify("rk30board", "rk322x_box", 24, RockchipRules.MXQ_FP));
        assertEquals("", RockchipRules.identify("rk30board", "rk322x_box", 25, null));
        assertEquals("com.otaupdate", RockchipRules.hashes(RockchipRules.MRQ)[0][0]);
        // Each build has its own tables: com.otaupdate heads MRQ's digest rows, and MXQ has four
        // targets.
        assertEquals(4, RockchipRules.targets(RockchipRules.MXQ).length);
        for (String unknown : new String[] {"", null, "RK3229_20210316"}) {
            // Both lookups throw SecurityException "Unknown firmware" for "", for null and for an
            // unlisted name.
            try { RockchipRules.hashes(unknown); fail(); } catch (SecurityException expected) { assertEquals("Unknown firmware", expected.getMessage()); }
            try { RockchipRules.targets(unknown); fail(); } catch (SecurityException expected) { assertEquals("Unknown firmware", expected.getMessage()); }
        }
    }
}
