/*
 * Keeps products by name in a sorted concurrent map, filled from the Eclipse extension registry,
 * and serves it both as a read-only Map and as a Product.Registry. An entry may be a
 * Product.Descriptor. getProduct swaps a descriptor for the product it yields, while the metadata
 * getters read from the descriptor without replacing it. The map views come from an unmodifiable
 * wrapper, so callers cannot change the registry through them.
 */
package app.license;

import com.google.common.collect.Iterables;

import java.time.temporal.Temporal;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import net.dalvavo.core.product.Feature;
import net.dalvavo.core.product.Product;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class ProductRegistry extends AbstractMap<String, Product>
        implements Product.Registry {
    /**
     * Keys are kept in natural String order, so iteration, including the order of
     * LicenseActivator's uncovered products, is alphabetical. ConcurrentSkipListMap rejects null
     * keys and values.
     */
    private final Map<String, Product> products =
            new ConcurrentSkipListMap<String, Product>();
    /**
     * This is a live read-only view, so later changes to products show through it.
     */
    private final Map<String, Product> readOnlyProducts =
            Collections.unmodifiableMap(products);
    
    public ProductRegistry() {
        super();
        
        final IExtensionRegistry registry = Platform.getExtensionRegistry();
        
        // When no extension registry is available, the registry starts empty.
        if (registry != null) {
            new ProductRegistryReader(registry, products).read();
        }
    }
    
    @Override
    public Product getProduct(String name) {
        // An absent name returns null and adds nothing. A descriptor is replaced atomically by its
        // product, so later calls return that product directly. If the function returns null,
        // computeIfPresent removes the entry.
        return products.computeIfPresent(name, (n, v) -> {
            if (v instanceof Product.Descriptor) {
                return ((Product.Descriptor)v).getProduct();
            }
            if (v instanceof Product) {
                return v;
            }
            return null;
        });
    }
    
    @Override
    public Product.LicensingMode getLicensingMode(String name) {
        // Reads the mode from a descriptor without resolving it. An unknown name gives null.
        final Product value = products.get(name);
        if (value instanceof Product.Descriptor) {
            return ((Product.Descriptor)value).getLicensingMode();
        }
        if (value != null) {
            return value.getLicensingMode();
        }
        return null;
    }
    
    @Override
    public String getVersion(String name) {
        final Product value = products.get(name);
        if (value instanceof Product.Descriptor) {
            return ((Product.Descriptor)value).getVersion();
        }
        if (value != null) {
            return value.getVersion();
        }
        return null;
    }
    
    @Override
    public Temporal getRelease(String name) {
        final Product value = products.get(name);
        if (value instanceof Product.Descriptor) {
            return ((Product.Descriptor)value).getRelease();
        }
        if (value != null) {
            return value.getRelease();
        }
        return null;
    }
    
    /**
     * Returns a lazy Guava view that is re-filtered on each iteration. It keeps each entry whose
     * features share at least one element with the given collection, and an empty collection
     * matches nothing.
     */
    @Override
    public Iterable<Product> getProducts(Collection<Feature> features) {
        Objects.requireNonNull(features, "features");
        return Iterables.filter(
                Iterables.filter(products.values(), Product.class),
                p -> !Collections.disjoint(p.getFeatures(), features));
    }
    
    @Override
    public boolean isEmpty() {
        return products.isEmpty();
    }
    
    @Override
    public int size() {
        return products.size();
    }
    
    /**
     * Returns the raw entry, which may be an unresolved descriptor. get delegates here, so Map
     * users see the same. A null key throws NullPointerException, and a key that is not a String
     * cannot be compared by the map.
     */
    public Product findProduct(Object key) {
        return products.get(key);
    }
    
    @Override
    public boolean containsKey(Object key) {
        return products.containsKey(key);
    }
    
    @Override
    public boolean containsValue(Object value) {
        return products.containsValue(value);
    }
    
    @Override
    public Set<String> keySet() {
        // These views come from the unmodifiable wrapper. AbstractMap's remaining methods are
        // built on entrySet, so they are read-only too.
        return readOnlyProducts.keySet();
    }
    
    @Override
    public Collection<Product> values() {
        return readOnlyProducts.values();
    }
    
    @Override
    public Set<Entry<String, Product>> entrySet() {
        return readOnlyProducts.entrySet();
    }
    
    @Override
    public Product get(Object key) {
        return findProduct(key);
    }
}
