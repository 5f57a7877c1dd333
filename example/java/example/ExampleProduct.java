/*
 * Backs each product element with an instance that reads name, version, licensing mode and release
 * from the stored configuration element on every call. The feature set, by contrast, is filled
 * once from the initialization data.
 */
package example;

import java.time.LocalDate;
import java.time.temporal.Temporal;
import java.util.HashSet;
import java.util.Set;

import net.dalvavo.core.product.Feature;
import net.dalvavo.core.product.Product;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * A product of the example, used for each of its product elements: the element's attributes give
 * its name, version, release and licensing mode, the text after ':' in its class its features.
 */
public class ExampleProduct implements Product, IExecutableExtension {
    /**
     * Set by setInitializationData; every getter except getFeatures reads it, so each of them
     * throws NullPointerException if called before the extension is initialized.
     */
    private IConfigurationElement element;
    private final Set<Feature> features = new HashSet<>();

    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
        this.element = config;
        // data is the comma-separated text after ':' in the class attribute. String.valueOf turns
        // a null into "null", so an element without data fails here, as does a padded name like "
        // EXPORT", each with IllegalArgumentException from valueOf.
        for (String feature : String.valueOf(data).split(",")) {
            features.add(ExampleFeature.valueOf(feature));
        }
    }

    @Override
    public String getName() {
        return element.getAttribute("name");
    }

    @Override
    public String getDisplayName() {
        return "Example " + getName();
    }

    @Override
    public LicensingMode getLicensingMode() {
        return LicensingMode.valueOf(element.getAttribute("licensingMode"));
    }

    @Override
    public String getVersion() {
        return element.getAttribute("version");
    }

    @Override
    public Temporal getRelease() {
        // Parsed anew on each call in ISO-8601 form; a missing or malformed attribute throws here
        // rather than when the element is read.
        return LocalDate.parse(element.getAttribute("release"));
    }

    @Override
    public Set<Feature> getFeatures() {
        return features;
    }
}
