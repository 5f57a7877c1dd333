/*
 * Drives RlmProductLicense with Mockito mocks of the RLM licence and handle, so no native library
 * or licence server takes part. The tests expect the licence's fields to be parsed from RLM's
 * semicolon-separated contract and customer strings and from its date strings. They also expect a
 * support window only for production licences in release mode, a single checkin however often
 * dispose runs, and messages that say why a licence can't be used.
 */
package app.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Set;

import com.reprisesoftware.rlm.RlmAvailableProduct;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import net.dalvavo.core.product.License;

import org.junit.jupiter.api.Test;

class RlmProductLicenseTest {
    /**
     * Only the type code and the version vary between tests; contract, customer, start and
     * expiration are the same for every mock.
     */
    private static RlmLicense rlmLicense(int type, String version) {
        RlmLicense rlmLicense = mock(RlmLicense.class);
        when(rlmLicense.getType()).thenReturn(type);
        // The first field is expected to become the identifier; of the rest, only faculty gives a
        // constraint, while the empty field and campus add none.
        when(rlmLicense.getContract()).thenReturn("C-42;faculty;;campus");
        // The part before the semicolon is expected as the user name and the part after it as the
        // organisation name.
        when(rlmLicense.getCustomer()).thenReturn("Ann Lee;Acme Inc");
        when(rlmLicense.getStart()).thenReturn("5-MAR-2025");
        // A permanent expiration is expected to give no valid-through date.
        when(rlmLicense.getExpiration()).thenReturn("permanent");
        when(rlmLicense.getVersion()).thenReturn(version);
        return rlmLicense;
    }

    @Test
    void detailsComeFromTheCheckedOutLicenceWhichIsCheckedInOnce() {
        RlmLicense rlmLicense = rlmLicense(1, "3.2");
        RlmProductLicense license = new RlmProductLicense(rlmLicense, new TestProduct.Studio());
        // Type code 1 is expected to map to PRODUCTION, and code 2 to EVALUATION.
        assertEquals(License.Type.PRODUCTION, license.getType());
        assertEquals("C-42", license.getIdentifier());
        assertEquals(Set.of(License.Constraint.FACULTY), license.getConstraints());
        assertEquals("Ann Lee", license.getUserName());
        assertEquals("Acme Inc", license.getOrganizationName());
        assertEquals(LocalDate.of(2025, 3, 5), license.getValidFrom());
        assertNull(license.getValidThrough());
        assertEquals("3.2", license.getVersion());
        // Studio is in minor-version mode, so it gets no support-through date and its licence
        // version 3.2 is reported as is.
        assertNull(license.getSupportThrough());
        assertFalse(license.isProvisional());
        // Stubbing a nonzero detached-demo count after construction flips the result, so
        // isProvisional must read the licence on each call rather than cache it.
        when(rlmLicense.getDetachedDemo()).thenReturn(3);
        assertTrue(license.isProvisional());

        // The second dispose must not check the licence in again; times(1) fails if checkin runs
        // twice.
        license.dispose();
        license.dispose();
        verify(rlmLicense, times(1)).checkin();
    }

    @Test
    void releaseModeGivesOnlyProductionLicencesASupportWindow() {
        // In release mode, support is expected to run from the licence start to the licence
        // version read as a release date, and getVersion gives null because that field holds a
        // release, not a product version.
        RlmProductLicense production = new RlmProductLicense(rlmLicense(1, "2026.0630"), new TestProduct.Viewer());
        assertEquals(LocalDate.of(2025, 3, 5), production.getSupportFrom());
        assertEquals(LocalDate.of(2026, 6, 30), production.getSupportThrough());
        assertNull(production.getVersion());

        // Same version string with type code 2: an evaluation licence is expected to get no
        // support-through date.
        RlmProductLicense evaluation = new RlmProductLicense(rlmLicense(2, "2026.0630"), new TestProduct.Viewer());
        assertEquals(License.Type.EVALUATION, evaluation.getType());
        assertNull(evaluation.getSupportThrough());
    }

    @Test
    void unusableMessagesNameTheLicensedAndTheProductsVersionOrRelease() {
        RlmHandle handle = mock(RlmHandle.class);
        RlmAvailableProduct available = mock(RlmAvailableProduct.class);
        when(available.getVersion()).thenReturn("3.1");
        // Studio's available product offers version 3.1; viewer is left unstubbed, so Mockito
        // returns an empty list for it and the message shows <N/A> as the licensed release.
        when(handle.getAvailableProducts("studio", "")).thenReturn(List.of(available));
        // Studio is minor mode, so the licensed 3.1 is shown as the range 3.1.x against the
        // product's 3.2.1.
        assertEquals("The license covers version 3.1.x, but Test studio is version 3.2.1.",
                RlmProductLicense.getUnusableMessage(handle, new TestProduct.Studio()));

        // The release date is formatted in the default locale's medium style, so the expected text
        // is built the same way instead of being hard-coded.
        String released = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(LocalDate.of(2026, 6, 30));
        assertEquals("The license covers releases up to <N/A>, but Test viewer was released on " + released + ".",
                RlmProductLicense.getUnusableMessage(handle, new TestProduct.Viewer()));
    }
}
