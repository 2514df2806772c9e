/*
 * Checks Version.compareTo: parts compare as numbers, so 1.9 comes before 1.10, missing trailing
 * parts count as zero, and a -beta suffix is ignored, so 2.0-beta comes before 2.0.1.
 */
package app.pnd.fourg.netblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 25: version order. */
public class VersionTest {

    @Test
    public void comparesPartByPartWithMissingPartsAsZeroAndBetaIgnored() {
        assertEquals(0, new Version("1.2").compareTo(new Version("1.2.0")));
        assertTrue(new Version("1.9").compareTo(new Version("1.10")) < 0);
        assertTrue(new Version("1.10").compareTo(new Version("1.2")) > 0);
        assertEquals(0, new Version("2.1-beta").compareTo(new Version("2.1")));
        assertTrue(new Version("2.0-beta").compareTo(new Version("2.0.1")) < 0);
    }
}
