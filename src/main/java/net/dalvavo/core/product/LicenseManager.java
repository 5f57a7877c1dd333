/*
 * Static facade over LicenseActivator. Each query or check first rejects null arguments, then gets
 * the activator instance through awaitInstance(true) and delegates to it. Listeners are registered
 * directly on the activator's shared property change support. require turns a feature check into a
 * future: it completes at once if all features are confirmed, and otherwise completes or is
 * cancelled when a later FEATURES change arrives.
 */
package net.dalvavo.core.product;

import app.license.LicenseActivator;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public final class LicenseManager {

	/**
	 * Property names that listeners can filter on; require listens on FEATURES.
	 */
	public static final String ACTIVE = "active";
	public static final String LICENSES = "licenses";
	public static final String FEATURES = "features";
	public static final String EVALUATION = "evaluation";

	private LicenseManager() {
	}

	public static boolean isActive() {
		return LicenseActivator.isActive();
	}

	public static List<License> getLicenses() {
		return LicenseActivator.awaitInstance(true).getLicenses();
	}

	public static Set<Feature> getFeatures() {
		return LicenseActivator.awaitInstance(true).getFeatures();
	}

	public static boolean isEvaluation() {
		return LicenseActivator.awaitInstance(true).isEvaluation();
	}

	public static License getLicense(Product product) {
		Objects.requireNonNull(product, "product");
		return LicenseActivator.awaitInstance(true).getLicense(product);
	}

	public static void addPropertyChangeListener(PropertyChangeListener listener) {
		LicenseActivator.propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public static void removePropertyChangeListener(PropertyChangeListener listener) {
		LicenseActivator.propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public static void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		LicenseActivator.propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public static void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		LicenseActivator.propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	public static boolean confirm(Feature feature) {
		Objects.requireNonNull(feature, "feature");
		return LicenseActivator.awaitInstance(true).confirm(feature);
	}

	public static boolean confirmAll(Feature... features) {
		// Only the array itself is checked for null here; its elements are passed through as they
		// are.
		return confirmAll(Arrays.asList(Objects.requireNonNull(features, "features")));
	}

	public static boolean confirmAll(Iterable<? extends Feature> features) {
		Objects.requireNonNull(features, "features");
		return LicenseActivator.awaitInstance(true).confirmAll(features);
	}

	public static boolean confirmAny(Feature... features) {
		return confirmAny(Arrays.asList(Objects.requireNonNull(features, "features")));
	}

	public static boolean confirmAny(Iterable<? extends Feature> features) {
		Objects.requireNonNull(features, "features");
		return LicenseActivator.awaitInstance(true).confirmAny(features);
	}

	public static boolean verify(Feature feature) {
		Objects.requireNonNull(feature, "feature");
		return LicenseActivator.awaitInstance(true).verify(feature);
	}

	public static boolean verify(Feature... features) {
		// A call with exactly one Feature picks the single-feature overload, not this varargs
		// form.
		return verify(Arrays.asList(Objects.requireNonNull(features, "features")));
	}

	public static boolean verify(Iterable<? extends Feature> features) {
		Objects.requireNonNull(features, "features");
		return LicenseActivator.awaitInstance(true).verify(features);
	}

	public static CompletableFuture<Void> require(Feature feature) {
		Objects.requireNonNull(feature, "feature");
		// A single feature is wrapped in a singleton set and goes through the same Iterable path.
		return require(Collections.singleton(feature));
	}

	public static CompletableFuture<Void> require(Feature... features) {
		Objects.requireNonNull(features, "features");
		return require(Arrays.asList(features));
	}

	public static CompletableFuture<Void> require(Iterable<? extends Feature> features) {
		CompletableFuture<Void> future = new CompletableFuture<>();
		// A null Iterable fails inside confirmAll with a NullPointerException naming "features".
		if (confirmAll(features)) {
			future.complete(null);
		}
		else {
			// wait for the features to become available; cancel once licensing is inactive
			PropertyChangeListener listener = (event) -> {
				if (!LicenseManager.isActive()) {
					// Cancelling without interrupting still triggers the whenComplete cleanup that
					// unregisters the listener.
					future.cancel(false);
				}
				else if (confirmAll(features)) {
					future.complete(null);
				}
			};
			// Attached before registration so that completion or cancellation by any path removes
			// the listener.
			future.whenComplete((v,e) -> LicenseManager.removePropertyChangeListener(FEATURES, listener));
			LicenseManager.addPropertyChangeListener(FEATURES, listener);
			// Runs the check once after registering, so a change that happened between the first
			// confirmAll and registration is not missed. Example: require(A, B) with only A
			// confirmed stays pending, then completes when a FEATURES event finds both confirmed.
			// If licensing is already inactive here, the future is cancelled at once.
			listener.propertyChange(null);
		}
		return future;
	}
}
