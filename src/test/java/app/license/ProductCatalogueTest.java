/*
 * Checks the product catalogue built from the contributed XML files: which products it yields and
 * their classes, what a descriptor reports before its class is loaded, which elements are dropped,
 * and how each licensing mode turns a version into a range or a version key. One @BeforeAll
 * install feeds all three tests, so they share one registry.
 */
package app.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import com.google.common.collect.Lists;

import net.dalvavo.core.product.Product;
import net.dalvavo.core.product.Product.LicensingMode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProductCatalogueTest {
    @BeforeAll
    static void contribute() {
        // Runs once for the class; the second file is expected to hold only elements that the
        // registry leaves out, since the key set checked later names just studio and viewer.
        Host.install("test/products.xml", "test/faulty.xml");
    }

    @Test
    void productsComeFromTheContributedElements() {
        Product.Registry registry = Product.Registry.INSTANCE;
        Product studio = Product.getProduct("studio");
        assertInstanceOf(TestProduct.Studio.class, studio);
        Product.Descriptor viewer = (Product.Descriptor)registry.get("viewer");
        assertSame(viewer.getProduct(), Product.getProduct("viewer"));
        // Only studio carries EXPORT besides CORE, so asking for EXPORT yields exactly one
        // product.
        assertEquals(List.of(studio), Lists.newArrayList(Product.getProducts(TestFeature.EXPORT)));
        assertEquals("3.2.1", registry.getVersion("viewer"));
        assertEquals(LocalDate.of(2026, 6, 30), registry.getRelease("viewer"));
        assertEquals(LicensingMode.RELEASE, registry.getLicensingMode("viewer"));
        // The registry's views are expected to be read-only: removing through keySet or clearing
        // values throws rather than changing the catalogue.
        assertThrows(UnsupportedOperationException.class, () -> registry.keySet().remove("studio"));
        assertThrows(UnsupportedOperationException.class, () -> registry.values().clear());
    }

    @Test
    void descriptorsAnswerWithoutLoadingTheClassAndFaultyElementsAreLeftOut() {
        Product.Registry registry = Product.Registry.INSTANCE;
        // Ghost's descriptor is expected to answer version and licensing mode from the XML alone,
        // while getProduct gives null and the key set omits it, so a class that can't be loaded
        // hides the product without hiding its metadata.
        assertEquals("1.0", registry.getVersion("ghost"));
        assertEquals(LicensingMode.MAJOR_VERSION, registry.getLicensingMode("ghost"));
        assertNull(Product.getProduct("ghost"));
        assertFalse(registry.containsKey("ghost"));
        assertEquals(Set.of("studio", "viewer"), registry.keySet());
    }

    @Test
    void versionRangesAndVersionKeysFollowTheLicensingMode() {
        // Each mode keeps as many leading parts as it licenses and puts x after them: major keeps
        // 3, minor keeps 3.2, micro keeps all of 3.2.1, and release mode returns its input
        // unchanged.
        assertEquals("3.x", LicensingMode.MAJOR_VERSION.formatVersionRange("3.2.1"));
        assertEquals("3.2.x", LicensingMode.MINOR_VERSION.formatVersionRange("3.2.1"));
        assertEquals("3.2.1", LicensingMode.MICRO_VERSION.formatVersionRange("3.2.1"));
        assertEquals("2026.0630", LicensingMode.RELEASE.formatVersionRange("2026.0630"));

        // Studio is minor mode with version 3.2.1, so its key is 3.2; Viewer is release mode, so
        // its key is its release written as year, dot, month and day; a major-mode product keeps
        // only 3 and is padded to 3.0.
        assertEquals("3.2", RlmProductLicense.getVersionKey(new TestProduct.Studio()));
        assertEquals("2026.0630", RlmProductLicense.getVersionKey(new TestProduct.Viewer()));
        assertEquals("3.0", RlmProductLicense.getVersionKey(
                new TestProduct("major", LicensingMode.MAJOR_VERSION, TestFeature.PRINT)));
    }
}
