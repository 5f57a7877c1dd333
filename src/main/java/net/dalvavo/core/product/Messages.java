/*
 * Holds localized message strings for the product package as public static non-final String
 * fields, so they can be assigned when the class initializes. The ProductRegistryReader_ fields
 * are messages for reading the product registry; the activation_ fields cover activation failures
 * such as expiry, file access, and floating or roaming license errors.
 */
package net.dalvavo.core.product;

import app.license.NlsInitializer;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	/**
	 * Base name of the message bundle that is passed to the initializer.
	 */
	private static final String BUNDLE_NAME = "net.dalvavo.core.product.messages";

	public static String ProductRegistryReader_activationFailed;

	public static String ProductRegistryReader_parseFailed;

	public static String ProductRegistryReader_unexpectedElement;

	public static String activation_badLicenseFile;

	public static String activation_checkoutError;

	public static String activation_expired;

	public static String activation_fileAccessDenied;

	public static String activation_fileNotFound;

	public static String activation_floatingCommunicationError;

	public static String activation_floatingEnvironmentError;

	public static String activation_floatingHasNoFeature;

	public static String activation_floatingHasNoLicense;

	public static String activation_floatingLicenseInuse;

	public static String activation_floatingLicenseRemoved;

	public static String activation_floatingLicenseTimedout;

	public static String activation_floatingNotAllowed;

	public static String activation_floatingUnusableVersion;

	public static String activation_hasNoFeature;

	public static String activation_ioError;

	public static String activation_meterError;

	public static String activation_notStarted;

	public static String activation_roamingError;

	public static String activation_roamingRestricted;

	public static String activation_roamingTooMany;

	public static String activation_roamingTooLong;

	public static String activation_unregularUse;

	public static String activation_unusableRelease;

	public static String activation_unusableVersion;

	static {
		// Runs once on first use of the class and hands the bundle name, this class and the
		// package name to NlsInitializer, so the fields are populated before any caller reads
		// them.
		NlsInitializer.initializeMessages(BUNDLE_NAME, Messages.class, "net.dalvavo.core.product");
	}

	/**
	 * No instances are created; only the static fields are used.
	 */
	private Messages() {
	}
}
