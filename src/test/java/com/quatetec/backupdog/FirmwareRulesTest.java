/*
 * Runs MainActivity.applyFirmwareVersion over a table of versions, each wrapped in a fixed
 * device-name prefix and suffix. For each one it checks the returned comparison with 1.5.112 and
 * the major, minor, patch and two flags the call leaves in the static
 * CustomApplication.PlaybackState. Because that state is static, tearDown resets it once the test
 * ends.
 */
package com.quatetec.backupdog;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** applyFirmwareVersion: the device's version against 1.5.112 and what it stores for the About screen. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRulesTest {

    @After
    public void tearDown() {
        CustomApplication.PlaybackState.resetState();
    }

    @Test
    public void comparesAgainstOnePointFivePoint112() {
        // version, result, then what is stored: major, minor, patch, update available, app outdated
        Object[][] cases = {
                {"1.0.1.5.112", 0, 1, 5, 112, false, false},
                {"1.0.1.5.113", 1, 1, 5, 113, false, true},
                {"1.0.1.5.111", -1, 1, 5, 111, true, false},
                {"1.0.1.6.0", 1, 1, 6, 0, false, true},
                {"1.0.1.4.200", -1, 1, 4, 200, true, false},
                {"1.0.2.0.0", 1, 2, 0, 0, false, true},
                {"1.0.0.9.200", -2, 0, 9, 200, false, false},
        };
        // Rows run with no reset between them, so each row also checks that a call overwrites what
        // the row before stored. For example, 1.5.113 returns 1 and sets app outdated, then
        // 1.5.111 must return -1, clear that flag and set update available.
        for (Object[] c : cases) {
            int result = MainActivity.applyFirmwareVersion("BKD0_1_20171127_" + c[0] + "_CN_1001");
            String v = (String) c[0];
            assertEquals(v, c[1], result);
            assertEquals(v, c[2], CustomApplication.PlaybackState.firmwareMajor);
            assertEquals(v, c[3], CustomApplication.PlaybackState.firmwareMinor);
            assertEquals(v, c[4], CustomApplication.PlaybackState.firmwarePatch);
            assertEquals(v, c[5], CustomApplication.PlaybackState.firmwareUpdateAvailable);
            assertEquals(v, c[6], CustomApplication.PlaybackState.appOutdated);
        }
    }
}
