/*
 * Expects that, with no licence source registered, LicenseManager treats every feature as granted,
 * whether through confirmAll over several features or through verify of one.
 */
package app.license;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.dalvavo.core.product.LicenseManager;

import org.junit.jupiter.api.Test;

class NoSourcesTest {
    @Test
    void withNoSourcesEveryFeatureIsGranted() {
        assertTrue(LicenseManager.confirmAll(TestFeature.EXPORT, TestFeature.PRINT));
        assertTrue(LicenseManager.verify(TestFeature.EXPORT));
    }
}
