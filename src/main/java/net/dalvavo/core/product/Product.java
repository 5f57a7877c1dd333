/*
 * A licensable product with a name, display name, version, release and feature set. A nested
 * Registry is a map of products, shared through a single ProductRegistry INSTANCE to which the
 * static lookups delegate. LicensingMode decides whether licenses follow the version or the
 * release, and formats the version range a license covers. Products default to MAJOR_VERSION.
 */
package net.dalvavo.core.product;

import app.license.ProductRegistry;

import java.time.temporal.Temporal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.osgi.framework.Version;

public interface Product {
	interface Registry extends Map<String,Product> {
		/**
		 * As an interface field this is implicitly public, static and final, and it is created
		 * when Registry is initialized.
		 */
		static final Registry INSTANCE = new ProductRegistry();
		Product getProduct(String name);
		Product.LicensingMode getLicensingMode(String name);
		String getVersion(String name);
		Temporal getRelease(String name);
		Iterable<Product> getProducts(Collection<Feature> restriction);
	}
	
	interface Descriptor {
		Product getProduct();
		LicensingMode getLicensingMode();
		String getVersion();
		Temporal getRelease();
	}
	
	enum LicensingMode {
		/**
		 * Given "2.5.1": MAJOR_VERSION gives "2.x", MINOR_VERSION "2.5.x", MICRO_VERSION "2.5.1",
		 * and RELEASE returns the input unchanged. A malformed version makes the OSGi Version
		 * constructor throw IllegalArgumentException.
		 */
		MAJOR_VERSION(true, 
				(v) -> {
					Version version = new Version(v);
					return version.getMajor() + ".x";}),
		MINOR_VERSION(true, 
				(v) -> {
					Version version = new Version(v);
					return version.getMajor() + "." + version.getMinor() + ".x";}),
		MICRO_VERSION(true, 
				(v) -> {
					Version version = new Version(v);
					return version.getMajor() + "." + version.getMinor() + "." + version.getMicro();}),
		RELEASE(false, Function.identity());
		
		private final boolean versionBased;
		private final Function<String,String> rangeFormatter;
		
		private LicensingMode(boolean versionBased, Function<String,String> rangeFormatter) {
			this.versionBased = versionBased;
			this.rangeFormatter = rangeFormatter;
		}
		
		public boolean useVersion() {
			return versionBased;
		}
		
		public boolean useRelease() {
			return !versionBased;
		}
		
		public String formatVersionRange(String version) {
			return rangeFormatter.apply(version);
		}
	}
	
	static Product getProduct(String name) {
		return Registry.INSTANCE.getProduct(name);
	}

	static Iterable<Product> getProducts(Feature... features) {
		// The varargs array is wrapped as a fixed-size list for the registry's collection lookup.
		return Registry.INSTANCE.getProducts(Arrays.asList(features));
	}

	static Iterable<Product> getProducts(Collection<Feature> features) {
		return Registry.INSTANCE.getProducts(features);
	}

	String getName();
	String getDisplayName();
	
	default LicensingMode getLicensingMode() {
		return LicensingMode.MAJOR_VERSION;
	}

	String getVersion();
	Temporal getRelease();

	Set<Feature> getFeatures();
}
