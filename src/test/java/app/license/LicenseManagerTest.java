/*
 * Exercises LicenseManager against two TestSource instances whose grants the tests set directly,
 * with CORE registered as essential and one error handler whose answer each test picks through the
 * handling field. Before each test the grants are emptied, the activator is refreshed, and the
 * recorded activations and handled exceptions are cleared, so every test starts unlicensed. The
 * tests cover how licences from both sources are merged per product, which products later sources
 * are asked for, verify's retries, require's futures and the property change events.
 */
package app.license;

import static app.license.TestFeature.CORE;
import static app.license.TestFeature.EXPORT;
import static app.license.TestFeature.PRINT;
import static net.dalvavo.core.product.License.Type.EVALUATION;
import static net.dalvavo.core.product.License.Type.PRODUCTION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.dalvavo.core.product.LicenseManager;
import net.dalvavo.core.product.Product;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class LicenseManagerTest {
    /**
     * Although it is registered after SECOND, FIRST is consulted first: SECOND is only asked for
     * products that FIRST does not cover for production.
     */
    private static final TestSource FIRST = new TestSource(0);
    private static final TestSource SECOND = new TestSource(1);
    private static final List<Exception> handled = new CopyOnWriteArrayList<>();
    /**
     * The handler reads this on every report, so a test can change the answer without registering
     * another handler; reset sets it back to false.
     */
    private static Predicate<Exception> handling;

    @BeforeAll
    static void register() {
        Host.install("test/products.xml");
        // CORE counts as available without any licence, which is why require(CORE) is already done
        // in the unlicensed state.
        LicenseActivator.addEssentialFeatures(CORE);
        LicenseActivator.addSourceFactory(() -> SECOND);
        LicenseActivator.addSourceFactory(() -> FIRST);
        // add answers true, so the exception is always recorded before the current handling
        // decides the answer.
        LicenseActivator.addErrorHandler(exception -> handled.add(exception) && handling.test(exception));
    }

    @BeforeEach
    void reset() {
        FIRST.grants.clear();
        SECOND.grants.clear();
        handling = exception -> false;
        // Refreshing with empty grants drops the previous test's licences; handled is cleared
        // afterwards so that what this refresh reports does not leak into the test.
        refresh();
        handled.clear();
    }

    private static void refresh() {
        LicenseActivator.awaitInstance(true).refresh();
        // Cleared after the refresh so that a test sees only the activations its own actions
        // cause.
        FIRST.activations.clear();
        SECOND.activations.clear();
    }

    private static List<String> licenses() {
        return LicenseManager.getLicenses().stream()
                .map(license -> license.getProduct().getName() + ":" + license.getType())
                .collect(Collectors.toList());
    }

    @Test
    void oneLicencePerProductThePreferredProductionOneAndItsFeatures() {
        FIRST.grants.put("studio", EVALUATION);
        SECOND.grants.put("studio", PRODUCTION);
        // Refreshing directly, not through refresh(), keeps this refresh's activations recorded.
        LicenseActivator.awaitInstance(true).refresh();

        // Both sources grant studio, yet only one licence is kept: SECOND's production licence
        // beats FIRST's evaluation one.
        assertEquals(List.of("studio:PRODUCTION"), licenses());
        assertEquals(Set.of(CORE, EXPORT), LicenseManager.getFeatures());
        assertFalse(LicenseManager.isEvaluation());
        // getLicense answers null for a product without a licence.
        assertNull(LicenseManager.getLicense(Product.getProduct("viewer")));
        assertTrue(LicenseManager.confirm(EXPORT));
        assertFalse(LicenseManager.confirm(PRINT));
        assertTrue(LicenseManager.confirmAll(CORE, EXPORT));
        assertFalse(LicenseManager.confirmAll(EXPORT, PRINT));
        assertTrue(LicenseManager.confirmAny(PRINT, EXPORT));
        assertFalse(LicenseManager.confirmAny(PRINT));
    }

    @Test
    void productsLicensedForProductionAreNotActivatedAtLaterSources() {
        FIRST.grants.put("studio", PRODUCTION);
        FIRST.grants.put("viewer", EVALUATION);
        LicenseActivator.awaitInstance(true).refresh();

        // SECOND was activated once, and for viewer only, because FIRST already covers studio for
        // production.
        assertEquals(List.of(List.of("viewer")), SECOND.activations);
        assertEquals(List.of("studio:PRODUCTION", "viewer:EVALUATION"), licenses());
        // A single evaluation licence is enough to make the whole state evaluation.
        assertTrue(LicenseManager.isEvaluation());
        assertEquals(EVALUATION, LicenseManager.getLicense(Product.getProduct("viewer")).getType());
    }

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void verifyRetriesWhileAHandlerHandlesANewSetOfMissingFeatures() {
        // With the handler answering false, verify gives up after the first report.
        assertFalse(LicenseManager.verify(EXPORT));
        assertEquals(List.of(EXPORT), ((MissingFeaturesException)handled.get(0)).getRequiredFeatures());

        handled.clear();
        handling = exception -> true;
        // Duplicates are dropped and the order is kept, so EXPORT, EXPORT, PRINT is reported as
        // [EXPORT, PRINT].
        assertFalse(LicenseManager.verify(EXPORT, EXPORT, PRINT));
        // Even though the handler answers true, the same missing set comes back, so verify stops
        // after one report; the timeout guards against endless looping.
        assertEquals(1, handled.size());
        assertEquals(List.of(EXPORT, PRINT), ((MissingFeaturesException)handled.get(0)).getRequiredFeatures());

        // This handler licenses studio and refreshes, so the retry finds EXPORT and verify
        // succeeds.
        handling = exception -> {
            FIRST.grants.put("studio", PRODUCTION);
            refresh();
            return true;
        };
        assertTrue(LicenseManager.verify(EXPORT));
    }

    @Test
    void aSourcesNewLicencesActivateTheLaterSourcesForTheProductsStillUncovered() {
        // With no refresh at all, the grant alone has SECOND activated for viewer, the one product
        // FIRST leaves uncovered.
        FIRST.grant("studio", PRODUCTION);
        assertEquals(List.of(List.of("viewer")), SECOND.activations);
        assertEquals(List.of("studio:PRODUCTION"), licenses());
    }

    @Test
    void requireCompletesWhenTheFeaturesArriveAndIsCancelledOnceInactive() {
        // The listener count is taken first so the end can prove require's futures removed their
        // listeners.
        int listeners = LicenseActivator.propertyChangeSupport.getPropertyChangeListeners(LicenseManager.FEATURES).length;
        assertTrue(LicenseManager.require(CORE).isDone());

        CompletableFuture<Void> export = LicenseManager.require(EXPORT);
        assertFalse(export.isDone());
        FIRST.grant("studio", PRODUCTION);
        // The future completes normally as soon as the grant brings EXPORT.
        assertTrue(export.isDone() && !export.isCancelled());

        CompletableFuture<Void> print = LicenseManager.require(PRINT);
        // Shutdown makes the manager inactive, which cancels the still pending PRINT future.
        LicenseActivator.shutdown();
        assertTrue(print.isCancelled());
        assertEquals(listeners, LicenseActivator.propertyChangeSupport.getPropertyChangeListeners(LicenseManager.FEATURES).length);
    }

    @Test
    void changesAreReportedAndShutdownDeactivatesTheSourcesAndClearsTheInstance() {
        List<String> events = new CopyOnWriteArrayList<>();
        PropertyChangeListener listener = event -> events.add(event.getPropertyName());
        LicenseManager.addPropertyChangeListener(listener);
        FIRST.grants.put("viewer", EVALUATION);
        refresh();
        // A refresh that adds a viewer evaluation licence fires these three events in this order.
        assertEquals(List.of(LicenseManager.LICENSES, LicenseManager.FEATURES, LicenseManager.EVALUATION), events);

        events.clear();
        LicenseActivator.shutdown();
        assertFalse(LicenseManager.isActive());
        // getInstance(false) creates no instance, so null proves that shutdown cleared it.
        assertNull(LicenseActivator.getInstance(false));
        // The deactivated source no longer holds licences.
        assertEquals(List.of(), FIRST.getLicenses());
        // On shutdown, ACTIVE follows the three usual events.
        assertEquals(List.of(LicenseManager.LICENSES, LicenseManager.FEATURES, LicenseManager.EVALUATION,
                LicenseManager.ACTIVE), events);

        events.clear();
        LicenseManager.removePropertyChangeListener(listener);
        refresh();
        // refresh() recreates the instance, but the removed listener receives nothing.
        assertEquals(List.of(), events);
    }
}
