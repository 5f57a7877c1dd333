/*
 * Defines the contract for a license provider. A factory creates it, activate asks it to obtain
 * licenses for some products and returns a status, and listeners hear of later activation or
 * deactivation through LicenseEvent. The default methods derive the product set and the feature
 * check from getLicenses alone.
 */
package app.license;

import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.dalvavo.core.product.Feature;
import net.dalvavo.core.product.License;
import net.dalvavo.core.product.Product;

import org.eclipse.core.runtime.IStatus;

public interface LicenseSource {
    public interface SourceFactory {
        LicenseSource create();
    }
    
    /**
     * The constructor rejects null, so the cast in getLicenseSource always sees a LicenseSource.
     * getSource is routed through that cast.
     */
    public static class LicenseEvent extends EventObject {
        private static final long serialVersionUID = 1L;
        
        public LicenseEvent(LicenseSource source) {
            super(Objects.requireNonNull(source, "source"));
        }
        
        public LicenseSource getLicenseSource() {
            return (LicenseSource)super.getSource();
        }
        
        @Override
        public Object getSource() {
            return getLicenseSource();
        }
    }
    
    public interface LicenseListener extends EventListener {
        void onActivated(LicenseEvent event);
        
        void onDeactivated(LicenseEvent event);
    }
    
    /**
     * LicenseActivator passes only the products that earlier sources left uncovered. It files a
     * non-OK result by product, and a thrown exception aborts only this source.
     */
    IStatus activate(Collection<Product> products) throws LicenseException;
    
    void deactivate();
    
    void addListener(LicenseListener listener);
    
    void removeListener(LicenseListener listener);
    
    /**
     * LicenseActivator activates sources with lower values first.
     */
    int getPriority();
    
    List<? extends License> getLicenses();
    
    /**
     * Allocates as little as possible: the shared empty set, then a singleton, then a
     * LinkedHashSet from the second license with a product on. Licenses without a product are
     * skipped. Example: licenses for P, P and Q give a singleton [P], then a copy to which P adds
     * nothing, then [P, Q], returned read-only.
     */
    default Set<Product> getProducts() {
        boolean immutable = true;
        Set<Product> products = Collections.emptySet();
        
        for (final License license : getLicenses()) {
            final Product product = license.getProduct();
            if (product == null) {
                continue;
            }
            
            if (products.isEmpty()) {
                products = Collections.singleton(product);
                continue;
            }
            
            if (immutable) {
                immutable = false;
                products = new LinkedHashSet<Product>(products);
            }
            products.add(product);
        }
        
        // While immutable is still true, products is the empty set or a singleton, both already
        // read-only.
        return !immutable ? Collections.unmodifiableSet(products) : products;
    }
    
    /**
     * Returns true if any license reports the feature, and false when there are no licenses.
     */
    default boolean hasFeature(Feature feature) {
        for (final License license : getLicenses()) {
            if (license.hasFeature(feature)) {
                return true;
            }
        }
        return false;
    }
}
