/*
 * Installs EclipseRegistryProvider once, contributes a small plugin that declares an extension
 * point with one extension, and checks where executable extensions get their classes. Without a
 * framework, or once the framework is no longer active, the class comes from the class path; with
 * an active framework it comes from the bundle whose id matches the contributor id, and a load
 * failure there is expected as a CoreException. Each test clears the framework afterwards, so
 * every test starts without one.
 */
package net.dalvavo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ListResourceBundle;

import app.license.TestProduct;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.emf.common.util.WrappedException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

@SuppressWarnings("deprecation")
class EclipseRegistryProviderTest {
    /**
     * The extension point id things is qualified by the contributor name t, giving t.things, and
     * its single thing element names Studio's binary class name in the class attribute.
     */
    private static final String PLUGIN = "<plugin><extension-point id='things' name='Things'/>"
            + "<extension point='t.things'><thing class='app.license.TestProduct$Studio'/></extension></plugin>";

    @BeforeAll
    static void install() {
        EclipseRegistryProvider.install();
        IExtensionRegistry registry = RegistryFactory.getRegistry();
        // Contributor id 12 is the bundle id looked up later with getBundle(12), and the name t
        // gives the namespace; the contribution is not persisted and has no translation bundle.
        registry.addContribution(new ByteArrayInputStream(PLUGIN.getBytes(StandardCharsets.UTF_8)),
                new RegistryContributor("12", "t", null, null), false, "things", null, null);
    }

    @AfterEach
    void removeFramework() {
        // Without this reset, a framework mocked in one test would decide where another test's
        // classes come from.
        EclipseRegistryProvider.setFramework(null);
    }

    private static Object createThing() throws CoreException {
        // Takes the one contributed thing element and instantiates the class named by its class
        // attribute.
        IConfigurationElement thing = RegistryFactory.getRegistry().getConfigurationElementsFor("t.things")[0];
        return thing.createExecutableExtension("class");
    }

    @Test
    void aSecondInstallThrows() {
        // install already ran in @BeforeAll, so a second call is expected to fail with EMF's
        // WrappedException.
        assertThrows(WrappedException.class, EclipseRegistryProvider::install);
    }

    @Test
    void extensionClassesComeFromTheFrameworksBundleElseFromTheClassPath() throws Exception {
        // No framework is set yet, so the named class is loaded from the test class path.
        assertInstanceOf(TestProduct.Studio.class, createThing());

        Framework framework = mock(Framework.class);
        BundleContext context = mock(BundleContext.class);
        Bundle bundle = mock(Bundle.class);
        when(framework.getState()).thenReturn(Bundle.ACTIVE);
        when(framework.getBundleContext()).thenReturn(context);
        when(context.getBundle(12)).thenReturn(bundle);
        // The bundle answers Studio's name with Viewer's class, so the type of the created
        // instance shows which loader supplied it.
        doReturn(TestProduct.Viewer.class).when(bundle).loadClass("app.license.TestProduct$Studio");
        EclipseRegistryProvider.setFramework(framework);
        assertInstanceOf(TestProduct.Viewer.class, createThing());

        doThrow(new ClassNotFoundException()).when(bundle).loadClass("app.license.TestProduct$Studio");
        // When the bundle can't find the class, no fallback to the class path is expected;
        // creation fails with CoreException.
        assertThrows(CoreException.class, EclipseRegistryProviderTest::createThing);

        // A framework that is stopping counts as absent, so loading falls back to the class path
        // and yields the real Studio.
        when(framework.getState()).thenReturn(Bundle.STOPPING);
        assertInstanceOf(TestProduct.Studio.class, createThing());
    }

    @Test
    void translateFallsBackToTheKey() {
        ListResourceBundle resources = new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][] { { "label", 42 } };
            }
        };
        // The resource under label is an Integer, not a String, so translate is expected to return
        // the key %label unchanged.
        assertEquals("%label", new EclipseRegistryProvider.ExtensionRegistryStrategy(null, null).translate("%label", resources));
    }
}
