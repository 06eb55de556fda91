/*
 * Sorts the list of library licences the way the information screen does and checks the
 * case-insensitive name order. It also checks the table that maps a licence byte to its texts.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.DeviceInfo;
import app.util2.ValueUtils;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list of used libraries and their licences that the information screen shows. */
@RunWith(RobolectricTestRunner.class)
public class LicenseInfoTest {

    @Test
    public void librariesSortByNameIgnoringCaseAndNameKnownLicences() {
        Vector licenses = new Vector();
        // An extra entry with licence byte 0 is added to the app's list before sorting.
        licenses.add(new LicenseInfo("freeSFX", "", "http://www.freesfx.co.uk", (byte) 0));
        for (LicenseInfo info : DeviceInfo.OPEN_SOURCE_LIBRARIES) {
            licenses.add(info);
        }
        // The end of the range is inclusive, so size() - 1 covers the last element.
        ValueUtils.sortVector(licenses, 0, licenses.size() - 1);

        for (int i = 1; i < licenses.size(); i++) {
            String before = ((LicenseInfo) licenses.get(i - 1)).name.toLowerCase();
            String after = ((LicenseInfo) licenses.get(i)).name.toLowerCase();
            // Names are compared in lower case, so case alone never breaks the order.
            assertTrue(before + " / " + after, before.compareTo(after) <= 0);
        }
        // Byte 1 maps to an array whose first text is "ALv2". Byte 0 has no entry.
        assertEquals("ALv2", ((String[]) LicenseInfo.licenses.get(Byte.valueOf((byte) 1)))[0]);
        assertNull(LicenseInfo.licenses.get(Byte.valueOf((byte) 0)));
    }
}
