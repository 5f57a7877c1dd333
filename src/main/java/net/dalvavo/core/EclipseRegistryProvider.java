/*
 * Installs a process-wide Eclipse extension registry whose strategy logs through EMF's Ecore
 * plugin and can load executable extension classes from OSGi bundles. install() builds the
 * registry once and registers it as the default provider. setFramework stores a static framework
 * that findBundle reads on every call. When that framework is set and active, and the contributor
 * id parses as a bundle id that the framework knows, the class is loaded from that bundle.
 * Otherwise creation is left to the base RegistryStrategy.
 */
package net.dalvavo.core;

import java.io.File;
import java.util.ResourceBundle;

import org.eclipse.core.internal.registry.IRegistryConstants;
import org.eclipse.core.internal.registry.RegistryMessages;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.spi.IRegistryProvider;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

@Deprecated
public class EclipseRegistryProvider implements IRegistryProvider {

	private final IExtensionRegistry registry;

	/**
	 * Shared by all instances and read by findBundle on every call; it stays null until
	 * setFramework is called, and bundle lookup is skipped while it is null.
	 */
	private static Framework framework;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	static final class ExtensionRegistryStrategy extends RegistryStrategy {

		public ExtensionRegistryStrategy(File[] storageDirectory, boolean[] cacheReadOnly) {
			super(storageDirectory, cacheReadOnly);
		}

		@Override
		public void log(IStatus status) {
			EcorePlugin.INSTANCE.log(status);
		}

		@Override
		public String translate(String key, ResourceBundle resources) {
			// Any Throwable from the base translation is swallowed and the raw key is returned, so
			// a missing or broken bundle shows the key instead of failing the caller.
			try {
				return super.translate(key, resources);
			} catch (Throwable t) {
				return key;
			}
		}

		@Override
		public Object createExecutableExtension(RegistryContributor defaultContributor, String className, String requestedContributorName) throws CoreException {
			// A null bundle covers three cases: no framework, an inactive framework, or a
			// contributor id that is not a known numeric bundle id.
			Bundle bundle = findBundle(defaultContributor);
			if (bundle != null) {
				return loadExtensionClass(bundle, className);
			}
			return super.createExecutableExtension(defaultContributor, className, requestedContributorName);
		}

		// Loads the class through the bundle's own class loader, then calls its public or declared
		// no-arg constructor; each step wraps its failure in a CoreException with the matching
		// registry message.
		private Object loadExtensionClass(Bundle bundle, String className) throws CoreException {
			Class clazz;
			try {
				clazz = bundle.loadClass(className);
			} catch (Exception | LinkageError ex) {
				throw new CoreException(createStatus(NLS.bind(RegistryMessages.plugin_loadClassError, bundle.getSymbolicName(), className), ex));
			}
			try {
				return clazz.getDeclaredConstructor().newInstance();
			} catch (Exception | LinkageError ex) {
				throw new CoreException(createStatus(NLS.bind(RegistryMessages.plugin_instantiateClassError, bundle.getSymbolicName(), className), ex));
			}
		}

		private Status createStatus(String message, Throwable e) throws CoreException {
			// Errors are reported under the equinox registry plugin id with the PLUGIN_ERROR code.
			return new Status(IStatus.ERROR, "org.eclipse.equinox.registry", IRegistryConstants.PLUGIN_ERROR, message, e);
		}
	}

	private EclipseRegistryProvider() {
		// Storage directories and cache flags are both null, and the registry is created with null
		// master and user tokens.
		this.registry = RegistryFactory.createRegistry(new ExtensionRegistryStrategy(null,null), null, null);
	}

	@Override
	public IExtensionRegistry getRegistry() {
		return this.registry;
	}

	public static void install() {
		try {
			RegistryFactory.setDefaultRegistryProvider(new EclipseRegistryProvider());
		} catch (CoreException e) {
			// The checked CoreException from registering the default provider is rethrown
			// unchecked as an EMF WrappedException.
			throw new WrappedException(e);
		}
	}

	public static void setFramework(Framework framework) {
		EclipseRegistryProvider.framework = framework;
	}

	public static Bundle findBundle(RegistryContributor contributor) {
		if (null != framework && framework.getState() == Bundle.ACTIVE) {
			// contributor ids are expected to be numeric bundle ids
			try {
				// For example, id "42" looks up bundle 42, which may still be null if no such
				// bundle exists. A non-numeric or null id throws NumberFormatException and yields
				// null.
				long bundleId = Long.parseLong(contributor.getId());
				return framework.getBundleContext().getBundle(bundleId);
			}
			catch (NumberFormatException ex) {
				return null;
			}
		}
		else {
			return null;
		}
	}

}
