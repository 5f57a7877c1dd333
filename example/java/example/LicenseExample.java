/*
 * Runs the library from a plain main method. It installs the extension registry and contributes
 * the core and example plugin.xml files. It then registers the essential feature, a local licence
 * source and an error handler with LicenseActivator, all before the first Product or
 * LicenseManager call. Next it prints both products and the licence state, optionally adds another
 * licence file to the local source, and shuts the activator down.
 */
package example;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.license.LicenseActivator;
import app.license.LicenseException;
import app.license.LocalLicenseProvider;

import net.dalvavo.core.EclipseRegistryProvider;
import net.dalvavo.core.product.LicenseManager;
import net.dalvavo.core.product.Product;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;

/**
 * Uses the library as a host outside Eclipse does: LicenseExample LICENSE_FILE [NEW_LICENSE_FILE]
 */
public final class LicenseExample {
    private LicenseExample() {
    }

    @SuppressWarnings("deprecation")
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: LicenseExample LICENSE_FILE [NEW_LICENSE_FILE]");
            System.exit(2);
        }
        // The registry is installed before any contribution is added; contribute() finds both
        // plugin.xml files on the class path, so they must be packaged with the example.
        EclipseRegistryProvider.install();
        IExtensionRegistry registry = RegistryFactory.getRegistry();
        contribute(registry, "net.dalvavo.core", "plugin.xml");
        contribute(registry, "example", "example/plugin.xml");

        LicenseActivator.addEssentialFeatures(ExampleFeature.VIEW);
        // The working directory, made absolute, goes to the builder alongside the licence file
        // named by the first argument.
        Path appPath = Paths.get("").toAbsolutePath();
        LicenseActivator.addSourceFactory(new LocalLicenseProvider.Builder(Paths.get(args[0]), appPath));
        // The handler only prints and answers false; in LicenseManagerTest, a handler that answers
        // true makes verify try again.
        LicenseActivator.addErrorHandler(exception -> {
            System.out.println("Error handler: " + exception.getMessage());
            return false;
        });

        for (String name : new String[] { "studio", "viewer" }) {
            Product product = Product.getProduct(name);
            // Display names come from ExampleProduct, which prefixes "Example ", while version and
            // licensing mode come straight from the element's attributes.
            System.out.println("Product " + name + ": " + product.getDisplayName() + " " + product.getVersion()
                    + ", " + product.getLicensingMode() + ", features " + product.getFeatures());
        }
        // Lists only the products whose features include EXPORT.
        for (Product product : Product.getProducts(ExampleFeature.EXPORT)) {
            System.out.println("Product with EXPORT: " + product.getName());
        }

        System.out.println("Licenses: " + LicenseManager.getLicenses());
        System.out.println("Active: " + LicenseManager.isActive());
        System.out.println("Features: " + LicenseManager.getFeatures());
        System.out.println("Evaluation: " + LicenseManager.isEvaluation());
        // VIEW was registered as essential above, while EXPORT depends on a licence; verify hands
        // a MissingFeaturesException to the error handler when EXPORT is missing.
        System.out.println("Confirm VIEW: " + LicenseManager.confirm(ExampleFeature.VIEW));
        System.out.println("Confirm EXPORT: " + LicenseManager.confirm(ExampleFeature.EXPORT));
        System.out.println("Verify EXPORT: " + LicenseManager.verify(ExampleFeature.EXPORT));

        if (args.length > 1) {
            try {
                // findSource returns the registered local source. addLicenseFile throws
                // LicenseException when the file is missing or brings no full licence, and
                // LocalLicenseProviderTest shows the previous licence file is then restored.
                LicenseActivator.findSource(LocalLicenseProvider.class).addLicenseFile(Paths.get(args[1]));
                System.out.println("Added license file " + args[1]);
            } catch (LicenseException exception) {
                System.out.println("License file " + args[1] + " refused: " + exception.getMessage());
            }
        }
        // Deactivates the sources and clears the activator instance, as LicenseManagerTest checks.
        LicenseActivator.shutdown();
    }

    private static void contribute(IExtensionRegistry registry, String name, String resource) throws IOException {
        // getResourceAsStream gives null for a resource that is not on the class path;
        // try-with-resources closes the stream after addContribution has read it.
        try (InputStream contents = LicenseExample.class.getClassLoader().getResourceAsStream(resource)) {
            registry.addContribution(contents, new RegistryContributor(name, name, null, null), false, resource,
                    null, null);
        }
    }
}
