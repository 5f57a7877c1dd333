/*
 * Checks how LicenseActivator builds its sources from registered factories: a FileBackedProvider
 * with flags 3 reading a file that fails both products, and a LocalLicenseProvider built with two
 * paths, two options and flags 2. The first test shows each provider's flags coming back as its
 * priority, the sources ordered by it, the builder's settings applied and both failures combined
 * into one CoreException for the handler. The others look for native libraries beside the class's
 * location and run main in a child JVM, showing that with no error handler a missing feature ends
 * the process with exit code 1.
 */
package app.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import com.sun.jna.Platform;

import net.dalvavo.core.product.LicenseManager;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActivationTest {
    @TempDir
    static Path dir;
    /**
     * Copy-on-write because the handler may be called from another thread than the test's.
     */
    private static final List<Exception> handled = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void register() throws IOException {
        // FileBackedProvider turns the trailing word expired into RLM code -3 and future into -37,
        // which the handler later sees as statuses 1003 and 1004.
        Files.writeString(dir.resolve("failing.lic"), "LICENSE studio expired\nLICENSE viewer future\n");
        Host.install("test/products.xml");
        LicenseActivator.addSourceFactory(() -> new FileBackedProvider(dir.resolve("failing.lic"), 3));
        LicenseActivator.addSourceFactory(new LocalLicenseProvider.Builder(dir.resolve("a.lic"), dir)
                .addLicensePath(dir.resolve("b.lic")).withOption("RLM_X", "1").withOption("RLM_Y", "2")
                .withFlags(2));
        // list.add answers true, so this handler reports every exception as handled and collects
        // everything reported during activation.
        LicenseActivator.addErrorHandler(handled::add);
    }

    @Test
    void sourcesAreActivatedInPriorityOrderAndTheirStatusesCombined() {
        // Activation must be complete before the sources and the handled list are inspected.
        LicenseActivator.awaitInstance(true);
        assertTrue(LicenseManager.isActive());
        List<LicenseSource> sources = LicenseActivator.getSources();
        assertEquals(List.of(2, 3), sources.stream().map(LicenseSource::getPriority).collect(Collectors.toList()));

        LocalLicenseProvider local = LicenseActivator.findSource(LocalLicenseProvider.class);
        assertSame(sources.get(0), local);
        // The builder's two options come first, in order, followed by RLM_ROAM with an empty value
        // that the provider adds.
        assertArrayEquals(new String[] { "RLM_X=1", "RLM_Y=2", "RLM_ROAM=" }, local.options);
        // The licence path joins the first file and each added path with the platform's path
        // separator.
        assertEquals(dir.resolve("a.lic") + File.pathSeparator + dir.resolve("b.lic"), local.getLicensePath());

        // Both products are tried at the file-backed source, studio first, even though both fail.
        assertEquals(List.of("studio", "viewer"), LicenseActivator.findSource(FileBackedProvider.class).checkouts);
        IStatus status = assertInstanceOf(CoreException.class, handled.get(0)).getStatus();
        // The two failures arrive as children of one status: 1003 for studio's expired line, 1004
        // for viewer's future line.
        assertEquals(List.of(1003, 1004),
                Arrays.stream(status.getChildren()).map(IStatus::getCode).collect(Collectors.toList()));
    }

    @Test
    void theBundledNativeLibraryIsLookedUpBesideTheJar() throws Exception {
        LocalLicenseProvider provider = (LocalLicenseProvider)new LocalLicenseProvider.Builder(dir, dir).create();
        // A library missing from the folder beside the jar makes loadNativeLibrary answer false
        // instead of throwing.
        assertFalse(provider.loadNativeLibrary("absent"));

        Path location = Paths.get(ClassLocator.getLocation(RlmLicenseProvider.class).toURI());
        // JNA's platform folder name under the parent of the jar or classes folder is where the
        // provider looks.
        Path library = location.getParent().resolve(Platform.RESOURCE_PREFIX).resolve(System.mapLibraryName("broken"));
        Files.createDirectories(library.getParent());
        // A single zero byte is no loadable library, so UnsatisfiedLinkError proves the file was
        // found and tried.
        Files.write(library, new byte[] { 0 });
        try {
            assertThrows(UnsatisfiedLinkError.class, () -> provider.loadNativeLibrary("broken"));
        } finally {
            // Deleted in finally so the broken library does not stay beside the build output for
            // later runs.
            Files.delete(library);
        }
    }

    /**
     * A caller that registers no error handler.
     */
    public static void main(String[] args) {
        LicenseActivator.addSourceFactory(() -> new TestSource(0));
        // No grants are put into the source and no handler is registered, so EXPORT is missing and
        // the process exits.
        LicenseManager.verify(TestFeature.EXPORT);
    }

    @Test
    void withoutAnErrorHandlerTheExitHandlerEndsTheProcess() throws Exception {
        // Runs this class's main in a fresh JVM on the same class path, so the exit cannot end the
        // test run.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ActivationTest.class.getName())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 1 together with the exception message in the merged output shows the exit came
        // from the missing feature.
        assertEquals(1, process.waitFor());
        assertTrue(output.contains("Missing features: EXPORT"), output);
    }
}
