/*
 * Pins two version rules. findMatchingConfig picks a config entry by version, and compareVersion
 * orders dotted version strings by the number in each part.
 */
package my.alvinex.common.version.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import my.alvinex.common.util.AppUtils;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionRulesTest {

    @Test
    public void configEntryIsTheExactVersionThenTheTruncatedThenDefault() throws Exception {
        JSONArray list = new JSONArray("[{\"version\":\"default\",\"n\":1},{\"version\":\"1.2.3\",\"n\":2},"
                + "{\"version\":\"1.2.3.4\",\"n\":3}]");
        // An exact version match wins, here 3.
        assertEquals(3, VersionManager.findMatchingConfig("1.2.3.4", list).getInt("n"));
        assertEquals(2, VersionManager.findMatchingConfig("1.2.3.9", list).getInt("n"));
        // When no entry matches, the "default" entry is used. Without one, as in the next line,
        // the result is null.
        assertEquals(1, VersionManager.findMatchingConfig("2.0.0", list).getInt("n"));
        assertNull(VersionManager.findMatchingConfig("2.0.0", new JSONArray("[{\"version\":\"1.0\"}]")));
    }

    @Test
    public void versionsCompareByNumberAndAnUnsetOneIsOldest() {
        // Parts compare as numbers, so 9 is less than 10, although "9" sorts after "10" as text.
        assertEquals(-1, AppUtils.compareVersion("1.9.0", "1.10.0"));
        assertEquals(1, AppUtils.compareVersion("2.0", "1.99.99"));
        // Missing trailing parts count as zero, so 1.0 equals 1.0.0.
        assertEquals(0, AppUtils.compareVersion("1.0", "1.0.0"));
        // An empty version is older than any set one.
        assertEquals(1, AppUtils.compareVersion("1.0.0", ""));
        assertEquals(-1, AppUtils.compareVersion("", "0.1"));
    }
}
