/*
 * Sets up the Eclipse extension registry for tests without an OSGi runtime. After installing it,
 * it contributes the core plugin.xml under net.dalvavo.core and each given file under the
 * contributor test. Each test class calls install in its BeforeAll before registering sources.
 */
package app.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import net.dalvavo.core.EclipseRegistryProvider;

import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;

/**
 * Joins the library as a host outside Eclipse does: installs the registry and contributes the
 * project's plugin.xml and the given files from the class path.
 */
public final class Host {
    private Host() {
    }

    @SuppressWarnings("deprecation")
    public static void install(String... pluginFiles) {
        EclipseRegistryProvider.install();
        contribute("net.dalvavo.core", "plugin.xml");
        for (String pluginFile : pluginFiles) {
            contribute("test", pluginFile);
        }
    }

    static void contribute(String contributor, String resource) {
        // A resource that is not on the class path gives null contents; an IOException from
        // closing the stream is rethrown unchecked.
        try (InputStream contents = Host.class.getClassLoader().getResourceAsStream(resource)) {
            RegistryFactory.getRegistry().addContribution(contents,
                    new RegistryContributor(contributor, contributor, null, null), false, resource, null, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
