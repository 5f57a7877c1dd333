/*
 * Provides listener bookkeeping, a lookup of a license by product name, and activation and
 * deactivation broadcasts for license sources. Subclasses supply getLicenses and call
 * notifyActivated or notifyDeactivated when their state changes. Each listener is called in turn,
 * and one that throws is logged without stopping the rest.
 */
package app.license;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dalvavo.core.product.License;
import net.dalvavo.core.product.Product;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLicenseSource implements LicenseSource {
    private static final Logger logger = LoggerFactory.getLogger(
            LicenseSource.class);
    /**
     * The notify loops iterate over a snapshot of this copy-on-write list, so a listener may add
     * or remove listeners during its callback. LicenseActivator does exactly that: its onActivated
     * removes itself from every source.
     */
    private final CopyOnWriteArrayList<LicenseListener> listeners =
            new CopyOnWriteArrayList<LicenseListener>();
    
    @Override
    public void addListener(LicenseListener listener) {
        // addIfAbsent registers a listener only once, so it gets one callback per event, and a
        // null listener is rejected here.
        listeners.addIfAbsent(Objects.requireNonNull(listener, "listener"));
    }
    
    @Override
    public void removeListener(LicenseListener listener) {
        listeners.remove(listener);
    }
    
    protected License getLicense(Product product) {
        // This loop body runs at most once. It skips an empty list, scans by product name with
        // Objects.equals, and then breaks, so an empty list or a list with no matching name
        // returns null.
        for (final List<? extends License> licenses = getLicenses();
                !licenses.isEmpty();) {
            final String productName = product.getName();
            
            for (final License license : licenses) {
                if (Objects.equals(license.getProduct().getName(),
                        productName)) {
                    return license;
                }
            }
            
            break;
        }
        return null;
    }
    
    protected void notifyActivated() {
        if (!listeners.isEmpty()) {
            // The event is built only when at least one listener is registered, and the same
            // object is passed to every listener.
            final LicenseEvent event = new LicenseEvent(this);
            
            for (final LicenseListener listener : listeners) {
                try {
                    listener.onActivated(event);
                } catch (final Exception exception) {
                    logger.error("An exception has occurred", exception);
                }
            }
        }
    }
    
    protected void notifyDeactivated() {
        if (!listeners.isEmpty()) {
            final LicenseEvent event = new LicenseEvent(this);
            
            for (final LicenseListener listener : listeners) {
                try {
                    listener.onDeactivated(event);
                } catch (final Exception exception) {
                    logger.error("An exception has occurred", exception);
                }
            }
        }
    }
}
