/*
 * Implements Product with one fixed version and release date for every instance, so only the name,
 * the licensing mode and the non-core feature differ. The nested Studio and Viewer give the
 * no-argument classes that the registry instantiates by name; tests build other combinations
 * through the package-private constructor.
 */
package app.license;

import java.time.LocalDate;
import java.time.temporal.Temporal;
import java.util.Set;

import net.dalvavo.core.product.Feature;
import net.dalvavo.core.product.Product;

/**
 * The tests' products, named in test/products.xml: studio has EXPORT, viewer PRINT, both CORE.
 */
public class TestProduct implements Product {
    public static class Studio extends TestProduct {
        public Studio() {
            super("studio", LicensingMode.MINOR_VERSION, TestFeature.EXPORT);
        }
    }

    public static class Viewer extends TestProduct {
        public Viewer() {
            super("viewer", LicensingMode.RELEASE, TestFeature.PRINT);
        }
    }

    private final String name;
    private final LicensingMode licensingMode;
    private final Set<Feature> features;

    /**
     * Every product gets CORE plus the one feature passed; Set.of throws IllegalArgumentException
     * if that feature is also CORE, because it rejects duplicate elements.
     */
    TestProduct(String name, LicensingMode licensingMode, Feature feature) {
        this.name = name;
        this.licensingMode = licensingMode;
        this.features = Set.of(TestFeature.CORE, feature);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return "Test " + name;
    }

    @Override
    public LicensingMode getLicensingMode() {
        return licensingMode;
    }

    /**
     * The same for every product, so version keys and messages are compared against 3.2.1 whatever
     * the licensing mode.
     */
    @Override
    public String getVersion() {
        return "3.2.1";
    }

    @Override
    public Temporal getRelease() {
        return LocalDate.of(2026, 6, 30);
    }

    @Override
    public Set<Feature> getFeatures() {
        return features;
    }
}
