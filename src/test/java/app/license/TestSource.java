/*
 * Fakes a licence source: activate records the names of the products asked for and builds one
 * licence for each product that has an entry in grants, while grant adds a licence after
 * activation and notifies listeners. Each licence is an anonymous AbstractLicense whose product
 * and type are set in an instance initializer.
 */
package app.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.dalvavo.core.product.License;
import net.dalvavo.core.product.Product;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A licence source of the test's own, registered as a caller would: it grants the products named
 * in grants, with the licence type given, and records the products of each activation.
 */
public class TestSource extends AbstractLicenseSource {
    /**
     * Filled by the test before activate; a product without an entry gets no licence.
     */
    public final Map<String, License.Type> grants = new HashMap<>();
    /**
     * One entry per activate call, in call order, each listing product names in the order the
     * collection gave them.
     */
    public final List<List<String>> activations = new ArrayList<>();
    private final int priority;
    /**
     * Replaced wholesale by activate and deactivate; grant copies it before adding, because the
     * empty list is immutable and Collectors.toList makes no promise of a modifiable list.
     */
    private List<License> licenses = Collections.emptyList();

    public TestSource(int priority) {
        this.priority = priority;
    }

    @Override
    public IStatus activate(Collection<Product> products) {
        activations.add(products.stream().map(Product::getName).collect(Collectors.toList()));
        // The type is looked up again inside license, so each licence takes the grants entry
        // current at activation.
        licenses = products.stream().filter(product -> grants.containsKey(product.getName()))
                .map(product -> license(product.getName())).collect(Collectors.toList());
        return Status.OK_STATUS;
    }

    /**
     * Grants a product later, as a source does when a licence arrives, and tells its listeners.
     */
    public void grant(String productName, License.Type type) {
        grants.put(productName, type);
        licenses = new ArrayList<>(licenses);
        licenses.add(license(productName));
        // Runs after the list is replaced, so listeners that call getLicenses already see the new
        // licence.
        notifyActivated();
    }

    private License license(String productName) {
        return new AbstractLicense() {
            {
                // The product comes from the registry by name, so the licence refers to the
                // registered instance, and getProduct gives null for a name the registry lacks.
                product = Product.getProduct(productName);
                type = grants.get(productName);
            }
        };
    }

    @Override
    public void deactivate() {
        // Only the licences are cleared; grants and activations remain, so a later activate
        // rebuilds the same licences.
        licenses = Collections.emptyList();
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public List<License> getLicenses() {
        return licenses;
    }
}
