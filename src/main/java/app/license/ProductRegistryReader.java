/*
 * Turns the configuration elements contributed to the products extension point into Product
 * descriptors, storing them in a map the caller owns, keyed by product name. Each descriptor
 * parses its attributes in the constructor, so a bad version, release or licensing mode is
 * rejected and logged during read. The product class named in the element is created only when the
 * display name, the features or the product itself is asked for. Calling read again overwrites
 * entries whose names repeat.
 */
package app.license;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.temporal.Temporal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.dalvavo.core.product.Feature;
import net.dalvavo.core.product.Messages;
import net.dalvavo.core.product.Product;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the product elements contributed to the extension point net.dalvavo.core.products into
 * descriptors, which load the product class only when the product itself is asked for.
 */
public class ProductRegistryReader {
    private static final Logger logger =
            LoggerFactory.getLogger(ProductRegistryReader.class);
    private static final String EXTENSION_POINT = "net.dalvavo.core.products";
    private static final String PRODUCT = "product";
    
    private final IExtensionRegistry registry;
    /**
     * Written into by read and not copied, so the caller sees every descriptor put here.
     */
    private final Map<String, Product> products;
    
    public ProductRegistryReader(IExtensionRegistry registry,
            Map<String, Product> products) {
        this.registry = registry;
        this.products = products;
    }
    
    /**
     * Puts a descriptor under each product's name; faulty elements are logged and left out.
     */
    public void read() {
        // Elements come from every contributor; the contributor's name only serves the log
        // messages.
        for (final IConfigurationElement element :
                registry.getConfigurationElementsFor(EXTENSION_POINT)) {
            final String contributor = element.getContributor().getName();
            
            if (!PRODUCT.equals(element.getName())) {
                logger.error(NLS.bind(
                        Messages.ProductRegistryReader_unexpectedElement,
                        element.getName(), contributor));
                continue;
            }
            
            try {
                final ProductDescriptor descriptor =
                        new ProductDescriptor(element);
                // A later element with the same name replaces the earlier descriptor, since put
                // overwrites.
                products.put(descriptor.getName(), descriptor);
            } catch (final IllegalArgumentException
                    | DateTimeException exception) {
                logger.error(NLS.bind(
                        Messages.ProductRegistryReader_parseFailed,
                        new Object[] { element.getAttribute("name"),
                                contributor, exception.getMessage() }));
            }
        }
    }
    
    /**
     * Answers name, version, release and licensing mode from the element's attributes, and
     * creates the product class once, on the first call of getProduct; a product that cannot be
     * created has no features.
     */
    static class ProductDescriptor implements Product.Descriptor, Product {
        private final IConfigurationElement element;
        private final String name;
        private final String version;
        private final LocalDate release;
        private final LicensingMode licensingMode;
        /**
         * Created on the first successful getProduct call and reused afterwards; while creation
         * keeps failing it stays null, so every later call tries again.
         */
        private Product product;
        
        ProductDescriptor(IConfigurationElement element) {
            this.element = element;
            this.name = element.getAttribute("name");
            // The name is required because it becomes the map key; every other attribute may be
            // absent.
            if (name == null) {
                throw new IllegalArgumentException("missing name");
            }
            this.version = element.getAttribute("version");
            // Parsed only to validate it: a malformed version throws IllegalArgumentException,
            // while the field keeps the raw string; a null version passes as the empty version.
            Version.parseVersion(version);
            final String release = element.getAttribute("release");
            // An absent release makes getRelease answer null instead of failing.
            this.release = release != null ? LocalDate.parse(release) : null;
            final String licensingMode = element.getAttribute("licensingMode");
            // Without the attribute, the mode falls back to the Product interface's default; an
            // unknown name throws IllegalArgumentException.
            this.licensingMode = licensingMode != null
                    ? LicensingMode.valueOf(licensingMode)
                    : Product.super.getLicensingMode();
        }
        
        /**
         * Returns null when the class cannot be created, so the registry drops the entry.
         */
        @Override
        public synchronized Product getProduct() {
            if (product == null) {
                try {
                    // createExecutableExtension instantiates the class attribute; for
                    // IExecutableExtension classes such as ExampleProduct it passes the text after
                    // ':' to setInitializationData.
                    product = (Product)element.createExecutableExtension("class");
                } catch (final CoreException exception) {
                    logger.error(NLS.bind(
                            Messages.ProductRegistryReader_activationFailed,
                            name, element.getAttribute("class")), exception);
                }
            }
            return product;
        }
        
        @Override
        public String getName() {
            return name;
        }
        
        @Override
        public String getDisplayName() {
            // Falls back to the element's name when the class cannot be created, so a display name
            // is always available.
            final Product product = getProduct();
            return product != null ? product.getDisplayName() : name;
        }
        
        @Override
        public LicensingMode getLicensingMode() {
            return licensingMode;
        }
        
        @Override
        public String getVersion() {
            return version;
        }
        
        @Override
        public Temporal getRelease() {
            return release;
        }
        
        @Override
        public Set<Feature> getFeatures() {
            final Product product = getProduct();
            // Features live in the product class, so it has to be created here; failure yields an
            // empty set, never null.
            return product != null ? product.getFeatures() : Collections.<Feature>emptySet();
        }
    }
}
