/*
 * Creates a single process-wide activator that builds license sources from registered factories,
 * sorts them by priority and activates them on a background thread. Activation walks the sources
 * in order and offers each one the products not yet covered. Failures go to the error handlers.
 * The licenses of all sources are then merged into one list and one feature set, and changes are
 * announced through propertyChangeSupport. confirm checks the cached features only, while verify
 * lets handlers try to fill a gap and then checks again. getInstance, awaitInstance and shutdown
 * manage the instance under the errorHandlers lock.
 */
package app.license;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import app.license.LicenseSource.LicenseEvent;
import app.license.LicenseSource.LicenseListener;
import app.license.LicenseSource.SourceFactory;

import net.dalvavo.core.product.Feature;
import net.dalvavo.core.product.License;
import net.dalvavo.core.product.LicenseManager;
import net.dalvavo.core.product.Product;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseActivator implements LicenseListener {
    /**
     * A handler returns true when it dealt with the exception. verify then re-checks the features,
     * and activateAll stops offering that failure to further handlers.
     */
    public interface ErrorHandler {
        boolean handleException(Exception exception);
    }
    
    
    private static final Logger logger =
            LoggerFactory.getLogger(LicenseManager.class);
    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes. This is how long awaitInstance waits for
     * the first activation.
     */
    private static final long CONNECT_TIMEOUT_MS = 5 * 60 * 1000;
    /**
     * Besides holding the handlers, this list is the lock for creating and clearing the instance.
     * Once it is non-empty, addSourceFactory and addEssentialFeatures are ignored.
     */
    private static final CopyOnWriteArrayList<ErrorHandler> errorHandlers =
            new CopyOnWriteArrayList<ErrorHandler>();
    // Used when no handler is registered: prints the message and exits.
    private static final List<ErrorHandler> exitHandler =
            Collections.<ErrorHandler>singletonList(e->{
                System.err.println(e.getMessage());
                System.exit(1);
                return false;
            });
    /**
     * The list is read only in the constructor, so a factory added after the instance exists
     * contributes no source to it.
     */
    private static final List<SourceFactory> sourceFactories =
            new ArrayList<SourceFactory>();
    /**
     * Every feature set that updateState builds starts with these features, so they count as
     * present whatever licenses exist.
     */
    private static final Set<Feature> essentialFeatures = new HashSet<Feature>();
    /**
     * getInstance and shutdown set this field under the errorHandlers lock, while isActive reads
     * it without taking the lock.
     */
    private static LicenseActivator instance;
    /**
     * updateState fires the properties "licenses", "features" and "evaluation". start and dispose
     * fire "active".
     */
    public static final PropertyChangeSupport propertyChangeSupport =
            new PropertyChangeSupport(LicenseManager.class);
    
    
    /**
     * The order of this list decides which source is asked first for an uncovered product. It also
     * decides which license updateState meets first when two sources cover the same product.
     */
    private final List<LicenseSource> sources = new ArrayList<LicenseSource>();
    /**
     * start completes this future after the first activateAll, or completes it exceptionally if
     * that call throws. awaitInstance waits on it, and refresh does nothing until it is done.
     */
    private final CompletableFuture<Void> activation;
    private boolean disposed;
    /**
     * These fields are replaced, never mutated. A list or set taken from a getter therefore does
     * not change afterwards.
     */
    private List<License> licenses = Collections.emptyList();
    private Set<Feature> features = Collections.emptySet();
    
    /**
     * A factory that throws an Exception or LinkageError is logged and skipped, and the remaining
     * factories still create their sources.
     */
    private LicenseActivator() {
        for (final SourceFactory sourceFactory : sourceFactories) {
            try {
                sources.add(sourceFactory.create());
            } catch (final Exception | LinkageError exception) {
                logger.error("An exception has occurred", exception);
            }
        }
        // Sources are sorted lowest priority value first. List.sort is stable, so sources with
        // equal priority keep their factory order.
        sources.sort(Comparator.<LicenseSource>comparingInt(
                source->source.getPriority()));
        activation = new CompletableFuture<Void>();
        // Activation runs on its own thread. start is synchronized on this activator, so refresh
        // and dispose wait until the first activation finishes.
        new Thread(this::start, "LicenseActivator").start();
    }
    
    public static void addSourceFactory(SourceFactory sourceFactory) {
        // Once any error handler is registered, this call is a silent no-op, so factories must be
        // added before handlers.
        if (errorHandlers.isEmpty()) {
            sourceFactories.add(sourceFactory);
        }
    }
    
    public static void addEssentialFeatures(Feature... features) {
        if (errorHandlers.isEmpty()) {
            essentialFeatures.addAll(Arrays.asList(features));
        }
    }
    
    /**
     * Creates the instance if needed, then returns the first source in priority order that is an
     * instance of the class, or null if there is none.
     */
    public static <T extends LicenseSource> T findSource(Class<T> sourceClass) {
        for (final LicenseSource source : getInstance(true).sources) {
            if (sourceClass.isInstance(source)) {
                return sourceClass.cast(source);
            }
        }
        return null;
    }
    
    public static List<LicenseSource> getSources() {
        // The returned list is a read-only view of the live source list, not a copy.
        return Collections.unmodifiableList(getInstance(true).sources);
    }
    
    public static boolean isActive() {
        // The field is read once into a local, so the null check and the disposed check look at
        // the same object.
        final LicenseActivator instance = LicenseActivator.instance;
        return instance != null && !instance.disposed;
    }
    
    public List<License> getLicenses() {
        return licenses;
    }
    
    public Set<Feature> getFeatures() {
        return features;
    }
    
    /**
     * Returns true only if an EVALUATION license carries at least one feature marked essential. An
     * evaluation license with only non-essential features does not count.
     */
    public boolean isEvaluation() {
        for (final License license : getLicenses()) {
            if (license.getType() == License.Type.EVALUATION) {
                for (final Feature feature : license.getFeatures()) {
                    if (feature.isEssential()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Searches each source's own list in priority order and matches with Product.equals. The first
     * source holding a license for the product wins, even where updateState kept a different
     * license for that product.
     */
    public License getLicense(Product product) {
        for (final LicenseSource source : sources) {
            for (final License license : source.getLicenses()) {
                if (product.equals(license.getProduct())) {
                    return license;
                }
            }
        }
        return null;
    }
    
    /**
     * Only the cached feature set is consulted, and no error handler is called.
     */
    public boolean confirm(Feature feature) {
        Objects.requireNonNull(feature, "feature");
        return hasFeature(feature);
    }
    
    /**
     * An empty iterable gives true here and false in confirmAny.
     */
    public boolean confirmAll(Iterable<? extends Feature> features) {
        Objects.requireNonNull(features, "features");
        for (final Feature feature : features) {
            if (!hasFeature(feature)) {
                return false;
            }
        }
        return true;
    }
    
    public boolean confirmAny(Iterable<? extends Feature> features) {
        Objects.requireNonNull(features, "features");
        for (final Feature feature : features) {
            if (hasFeature(feature)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Loops while a handler claims it dealt with the missing feature. Comparing against
     * the features last handled stops an endless retry on the same unchanged list.
     */
    public boolean verify(Feature feature) {
        Objects.requireNonNull(feature, "feature");
        
        // Example: feature F is missing, and handler A returns true, so handledFeatures becomes
        // [F]. On the retry F is still missing, and the new exception again lists [F]. The
        // equality test now fails before any handler is called, so verify returns false. With no
        // handlers registered, the exit handler ends the process instead.
        List<? extends Feature> handledFeatures = Collections.emptyList();
        
        retry:
        do {
            if (hasFeature(feature)) {
                return true;
            }
            
            final MissingFeaturesException exception =
                    new MissingFeaturesException(
                            Collections.singletonList(feature));
            
            // Each handler gets a chance; retry only when one handled a new set of missing features
            for (final ErrorHandler handler : getErrorHandlers()) {
                if (!handledFeatures.equals(
                        exception.getRequiredFeatures())
                        && handler.handleException(exception)) {
                    handledFeatures = exception.getRequiredFeatures();
                    
                    continue retry;
                }
            }
            
            return false;
        } while (true);
    }
    
    /**
     * Returns true for an empty iterable or when every feature is present. Example: A and B are
     * missing, and a handler handles [A, B] and supplies A. The retry finds [B], which differs
     * from [A, B], so the handlers are asked again. If [B] is handled and B is still missing,
     * verify returns false. The comparison is List.equals, so it depends on order.
     */
    public boolean verify(Iterable<? extends Feature> features) {
        Objects.requireNonNull(features, "features");
        
        List<? extends Feature> handledFeatures = Collections.emptyList();
        
        retry:
        do {
            // The shared empty list is replaced by an ArrayList at the first miss, so no list is
            // allocated when all features are present. The contains check skips features repeated
            // in the input.
            List<Feature> missingFeatures = Collections.emptyList();
            
            for (final Feature feature : features) {
                if (missingFeatures.contains(feature)) {
                    continue;
                }
                
                if (!hasFeature(feature)) {
                    if (missingFeatures.isEmpty()) {
                        missingFeatures = new ArrayList<Feature>();
                    }
                    missingFeatures.add(feature);
                }
            }
            
            if (missingFeatures.isEmpty()) {
                break;
            }
            
            final MissingFeaturesException exception =
                    new MissingFeaturesException(
                            Collections.unmodifiableList(missingFeatures));
            
            for (final ErrorHandler handler : getErrorHandlers()) {
                if (!handledFeatures.equals(exception.getRequiredFeatures())
                        && handler.handleException(exception)) {
                    handledFeatures = exception.getRequiredFeatures();
                    
                    continue retry;
                }
            }
            
            return false;
        } while (true);
        
        return true;
    }
    
    /**
     * Does nothing until the first activation has completed. It shares the object lock with start
     * and dispose.
     */
    public synchronized void refresh() {
        if (activation.isDone()) {
            activateAll();
        }
    }
    
    /**
     * Runs when a source reports activation. This activator is detached first, so the activate
     * calls made below do not re-enter this method. The firing source and all sources before it
     * are not activated again; their licenses only mark products as covered. Here any license
     * covers its product whatever its type. A LicenseException ends the pass and is only logged,
     * without calling any error handler.
     */
    @Override
    public void onActivated(LicenseEvent event) {
        removeListeners();
        
        boolean sourceFound = false;
        
        try {
            final Product.Registry registry = getRegistry();
            final Map<String, Product> uncoveredProducts =
                    new LinkedHashMap<String, Product>(registry);
            
            // Sources after the one that fired the event are activated again
            // for the products that are still uncovered.
            for (final LicenseSource source : sources) {
                if (uncoveredProducts.isEmpty()) {
                    break;
                }
                
                if (!sourceFound) {
                    if (source == event.getLicenseSource()) {
                        sourceFound = true;
                    }
                } else {
                    // The status returned by activate is discarded on this path.
                    source.activate(uncoveredProducts.values());
                }
                
                for (final License license : source.getLicenses()) {
                    final String productName =
                            license.getProduct().getName();
                    
                    // The result is not used. In ProductRegistry this call replaces a descriptor
                    // entry with the product it yields.
                    registry.getProduct(productName);
                    
                    uncoveredProducts.remove(productName);
                }
            }
        } catch (final LicenseException exception) {
            logger.warn("License migration failure: {}",
                    exception.getMessage());
        }
        
        // Listeners are re-attached and the state rebuilt even after a failure, so later source
        // events still reach this activator.
        addListeners();
        updateState();
    }
    
    @Override
    public void onDeactivated(LicenseEvent event) {
    }
    
    /**
     * Registering any handler also stops the exit fallback in getErrorHandlers and freezes the
     * factory and essential-feature lists.
     */
    public static void addErrorHandler(ErrorHandler errorHandler) {
        errorHandlers.addIfAbsent(
                Objects.requireNonNull(errorHandler, "handler"));
    }
    
    public static void removeErrorHandler(ErrorHandler errorHandler) {
        errorHandlers.remove(errorHandler);
    }
    
    /**
     * dispose is synchronized on the instance, so it waits for a running start. The finally block
     * clears the field even if dispose throws, so a later getInstance(true) creates a new
     * activator.
     */
    public static void shutdown() {
        synchronized (errorHandlers) {
            if (instance != null) {
                try {
                    instance.dispose();
                } finally {
                    instance = null;
                }
            }
        }
    }
    
    /**
     * With no registered handler, any failure passed here prints its message and exits the JVM
     * with status 1.
     */
    private static List<ErrorHandler> getErrorHandlers() {
        return errorHandlers.isEmpty() ? exitHandler : errorHandlers;
    }
    
    /**
     * Only the direct children of a multi-status are joined, with File.separator between them; for
     * example "a" and "b" become "a/b" on Unix.
     */
    private static String messageOf(IStatus status) {
        if (status.isMultiStatus()) {
            return Arrays.<IStatus>stream(status.getChildren())
                    .map(IStatus::getMessage)
                    .collect(Collectors.joining(File.separator));
        }
        return status.getMessage();
    }
    
    /**
     * With boot false this only returns the existing instance or null. With boot true the instance
     * is created lazily under the errorHandlers lock.
     */
    public static LicenseActivator getInstance(boolean boot) {
        synchronized (errorHandlers) {
            if (instance == null && boot) {
                instance = new LicenseActivator();
            }
            return instance;
        }
    }
    
    /**
     * The instance is always created, because getInstance is called with true. boot only decides
     * whether to wait up to CONNECT_TIMEOUT_MS. A timeout, interrupt or failed activation is
     * logged, and the instance is returned anyway, possibly with empty licenses and features.
     */
    public static LicenseActivator awaitInstance(boolean boot) {
        final LicenseActivator instance = getInstance(true);
        if (boot) {
            try {
                instance.activation.get(CONNECT_TIMEOUT_MS,
                        TimeUnit.MILLISECONDS);
            } catch (InterruptedException
                    | ExecutionException
                    | TimeoutException exception) {
                logger.warn("License activation did not complete",
                        exception);
            }
        }
        return instance;
    }
    
    /**
     * If activateAll throws any Throwable, the future fails and no "active" event is fired.
     * awaitInstance then sees an ExecutionException.
     */
    private synchronized void start() {
        try {
            activateAll();
            assert instance == this;
        } catch (final Throwable throwable) {
            activation.completeExceptionally(throwable);
            return;
        }
        activation.complete(null);
        
        // This event is fired after the future completes, so a listener that calls awaitInstance
        // does not block.
        firePropertyChange("active", false, true);
    }
    
    /**
     * disposed is set first, so isActive already reports false while the sources are deactivating.
     */
    private synchronized void dispose() {
        disposed = true;
        
        deactivateAll();
        
        assert instance == this;
        
        firePropertyChange("active", true, false);
    }
    
    /**
     * Walks the sources in priority order, giving each the products still uncovered, and stops
     * early once none remain. Each failing status is kept under its product name until a later
     * license covers that product. Example: S1 fails for P and covers Q, then S2 is asked only for
     * P and covers it. The error for P is dropped and no handler is called.
     */
    private void activateAll() {
        removeListeners();
        
        final Product.Registry registry = getRegistry();
        final Map<String, Product> uncoveredProducts =
                new LinkedHashMap<String, Product>(registry);
        final Map<String, IStatus> errors =
                new LinkedHashMap<String, IStatus>();
        
        for (final LicenseSource source : sources) {
            if (uncoveredProducts.isEmpty()) {
                break;
            }
            
            try {
                // Statuses are collected before this source's licenses are scanned, so a source's
                // own license for a product removes the error it reported for that product.
                collectStatuses(errors, source.activate(uncoveredProducts.values()));
                
                for (final License license : source.getLicenses()) {
                    final String productName = license.getProduct().getName();
                    
                    registry.getProduct(productName);
                    
                    // A license whose type is declared after PRODUCTION in License.Type leaves its
                    // product uncovered and its error in place, so lower-priority sources are
                    // still asked for that product.
                    if (license.getType().compareTo(License.Type.PRODUCTION) > 0) {
                        continue;
                    }
                    
                    uncoveredProducts.remove(productName);
                    errors.remove(productName);
                }
            } catch (final LicenseException exception) {
                logger.error("License activation failure: {}",
                        exception.getMessage());
                
                for (final ErrorHandler handler : getErrorHandlers()) {
                    if (handler.handleException(exception)) {
                        break;
                    }
                }
            }
        }
        
        // All remaining errors are reported as one CoreException, in a single pass over the
        // handlers.
        final IStatus status = combineStatuses(errors.values());
        if (status != null) {
            logger.error("License activation failure: {}",
                    messageOf(status));
            
            final CoreException exception = new CoreException(status);
            
            for (final ErrorHandler handler : getErrorHandlers()) {
                if (handler.handleException(exception)) {
                    break;
                }
            }
        }
        
        // Listeners are re-attached only now, so events a source fires during activate do not
        // reach onActivated.
        addListeners();
        updateState();
    }
    
    /**
     * Every source is deactivated even if an earlier one throws. The state is then rebuilt from
     * whatever licenses the sources still report.
     */
    private void deactivateAll() {
        removeListeners();
        
        for (final LicenseSource source : sources) {
            try {
                source.deactivate();
            } catch (final Exception exception) {
                logger.error("An exception has occurred", exception);
            }
        }
        
        updateState();
    }
    
    private void addListeners() {
        for (final LicenseSource source : sources) {
            source.addListener(this);
        }
    }
    
    private void removeListeners() {
        for (final LicenseSource source : sources) {
            source.removeListener(this);
        }
    }
    
    private Product.Registry getRegistry() {
        return Product.Registry.INSTANCE;
    }
    
    /**
     * Flattens nested multi-statuses and ignores OK ones. A LicenseStatus is filed under its
     * product's name and any other status under the null key, which LinkedHashMap allows.
     * putIfAbsent keeps only the first status for each key.
     */
    private void collectStatuses(Map<String, IStatus> map,
            IStatus status) {
        if (!status.isOK()) {
            if (status.isMultiStatus()) {
                for (final IStatus child : status.getChildren()) {
                    collectStatuses(map, child);
                }
            } else if (status instanceof LicenseStatus) {
                final Product product = ((LicenseStatus)status).getProduct();
                final String productName =
                        product != null ? product.getName() : null;
                
                map.putIfAbsent(productName, status);
            } else {
                map.putIfAbsent(null, status);
            }
        }
    }
    
    /**
     * Returns a MultiStatus with code OK and no message for two or more statuses, the single
     * status for one, and null for none. null tells activateAll there is nothing to report.
     */
    private IStatus combineStatuses(Collection<IStatus> statuses) {
        if (statuses.size() > 1) {
            return new MultiStatus(getClass(), IStatus.OK,
                    statuses.<IStatus>toArray(new IStatus[statuses.size()]),
                    null, null);
        }
        for (final IStatus status : statuses) {
            return status;
        }
        return null;
    }
    
    /**
     * With no sources at all, whether none were registered or every factory failed, every feature
     * counts as present.
     */
    private boolean hasFeature(Feature feature) {
        if (sources.isEmpty()) {
            return true;
        }
        return features.contains(feature);
    }
    
    /**
     * Merges the licenses of all sources in priority order, one per product by Product.equals, and
     * builds the feature set from the essential features plus each first-seen license's features.
     * The evaluation flag is computed before and after the swap, so its event carries the old and
     * new values.
     */
    private void updateState() {
        final List<License> licenses = new ArrayList<License>();
        final Set<Feature> features =
                new HashSet<Feature>(essentialFeatures);
        final Map<Product, License> map = new HashMap<Product, License>();
        
        for (final LicenseSource source : sources) {
            for (final License license : source.getLicenses()) {
                final License duplicate = map.putIfAbsent(
                        license.getProduct(), license);
                if (duplicate == null) {
                    licenses.add(license);
                    features.addAll(license.getFeatures());
                    continue;
                }
                
                // A later license replaces the stored one only if its type is declared earlier in
                // License.Type, and it takes over the same position in the list.
                if (license.getType().compareTo(duplicate.getType()) < 0) {
                    map.put(license.getProduct(), license);
                    licenses.set(licenses.indexOf(duplicate), license);
                }
            }
        }
        
        final boolean evaluation = isEvaluation();
        
        final List<License> oldLicenses = this.licenses;
        
        // The fields change only when their contents differ. PropertyChangeSupport drops events
        // whose old and new values are equal and non-null, so the events below fire only for real
        // changes.
        if (!licenses.equals(oldLicenses)) {
            if (licenses.isEmpty()) {
                this.licenses = Collections.emptyList();
            } else {
                this.licenses = Collections.unmodifiableList(licenses);
            }
        }
        
        final Set<Feature> oldFeatures = this.features;
        
        if (!features.equals(oldFeatures)) {
            if (features.isEmpty()) {
                this.features = Collections.emptySet();
            } else {
                this.features = Collections.unmodifiableSet(features);
            }
        }
        
        final boolean newEvaluation = isEvaluation();
        
        firePropertyChange("licenses", oldLicenses, this.licenses);
        firePropertyChange("features", oldFeatures, this.features);
        firePropertyChange("evaluation", evaluation, newEvaluation);
    }
    
    /**
     * Events are built only if someone listens for this property or for all properties. An
     * exception from a listener is logged so that activation continues.
     */
    private void firePropertyChange(String propertyName, Object oldValue,
            Object newValue) {
        if (propertyChangeSupport.hasListeners(propertyName)) {
            try {
                propertyChangeSupport.firePropertyChange(propertyName,
                        oldValue, newValue);
            } catch (final Exception exception) {
                logger.error("An exception has occurred", exception);
            }
        }
    }
}
