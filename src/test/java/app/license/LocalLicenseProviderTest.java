/*
 * Tests LocalLicenseProvider's handling of licence files and RLM results, with FileBackedProvider
 * as the only source and the licence text written into a temporary folder. Adding a file is
 * checked for merging, refusal, forced acceptance, restoring or deleting the previous file and
 * naming a missing file. The activator is shut down after each test, so the next one activates
 * from the file as it then stands. Providers used directly, outside the activator, show how RLM
 * error codes become statuses or exceptions and how in-use and roaming licences are checked in and
 * refused.
 */
package app.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;

import net.dalvavo.core.product.License;
import net.dalvavo.core.product.LicenseManager;
import net.dalvavo.core.product.Messages;
import net.dalvavo.core.product.Product;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalLicenseProviderTest {
    @TempDir
    static Path dir;
    /**
     * Set once in BeforeAll, inside a subfolder that the first write creates; the factory reads
     * the field each time it makes a source.
     */
    static Path licenseFile;

    @BeforeAll
    static void register() {
        Host.install("test/products.xml");
        licenseFile = dir.resolve("licenses/license.lic");
        LicenseActivator.addSourceFactory(() -> new FileBackedProvider(licenseFile, 0));
        // Answering false leaves every reported failure unhandled.
        LicenseActivator.addErrorHandler(exception -> false);
    }

    @AfterEach
    void shutdown() {
        // After shutdown, the next test's first LicenseManager call activates anew and reads the
        // file that test has just written.
        LicenseActivator.shutdown();
    }

    private static Path write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        // Creates the folder first, because the licenses folder only exists after the first write;
        // returns the path so it can be passed on.
        return Files.writeString(file, content);
    }

    private static Set<String> licensedProducts() {
        return LicenseManager.getLicenses().stream().map(l -> l.getProduct().getName()).collect(Collectors.toSet());
    }

    @Test
    void aLicenceFileThatBringsALicenceIsMergedInFrontOfTheExistingOne() throws Exception {
        write(licenseFile, "LICENSE viewer\n");
        assertEquals(Set.of("viewer"), licensedProducts());

        // Asked for LocalLicenseProvider, findSource returns the registered FileBackedProvider
        // subclass.
        LicenseActivator.findSource(LocalLicenseProvider.class)
                .addLicenseFile(write(dir.resolve("new.lic"), "LICENSE studio\n"));
        // The new content goes in front, separated from the old content by an empty line.
        assertEquals("LICENSE studio\n\nLICENSE viewer\n", Files.readString(licenseFile));
        // Both products are licensed straight after the call, without any refresh.
        assertEquals(Set.of("studio", "viewer"), licensedProducts());
    }

    @Test
    void aFileWithoutAFullLicenceIsRefusedUnlessForcedAndThePreviousFileRestored() throws Exception {
        write(licenseFile, "LICENSE viewer\n");
        assertEquals(Set.of("viewer"), licensedProducts());
        LocalLicenseProvider source = LicenseActivator.findSource(LocalLicenseProvider.class);
        Path provisional = write(dir.resolve("provisional.lic"), "LICENSE studio provisional\n");

        // The file yields only a provisional studio licence, which brings no feature, so it is
        // refused.
        LicenseException refused = assertThrows(LicenseException.class, () -> source.addLicenseFile(provisional));
        assertEquals(Messages.activation_hasNoFeature, refused.getMessage());
        // The old file content is restored, and both the source and the manager fall back to the
        // viewer licence alone.
        assertEquals("LICENSE viewer\n", Files.readString(licenseFile));
        assertEquals(Set.of(Product.getProduct("viewer")), source.getProducts());
        assertEquals(source.getLicenses(), LicenseManager.getLicenses());

        // Passing true accepts the same provisional file, merged in front as before.
        source.addLicenseFile(provisional, true);
        assertEquals("LICENSE studio provisional\n\nLICENSE viewer\n", Files.readString(licenseFile));
    }

    @Test
    void aRefusedFileIsDeletedWhereNoneWasBeforeAndIoFailuresNameTheFile() throws Exception {
        // Starting with no licence file, a refusal has no previous content to restore.
        Files.deleteIfExists(licenseFile);
        assertEquals(Set.of(), licensedProducts());
        LocalLicenseProvider source = LicenseActivator.findSource(LocalLicenseProvider.class);

        Path empty = write(dir.resolve("empty.lic"), "# no license\n");
        assertThrows(LicenseException.class, () -> source.addLicenseFile(empty));
        // The refused file is removed instead of being left in place.
        assertFalse(Files.exists(licenseFile));

        Path missing = dir.resolve("missing.lic");
        LicenseException failure = assertThrows(LicenseException.class, () -> source.addLicenseFile(missing));
        // A missing file is refused with a LicenseException naming its path, not with an
        // IOException.
        assertEquals("The license file " + missing + " is not found.", failure.getMessage());
    }

    @Test
    void rlmErrorCodesMapToStatusesOrExceptions() throws Exception {
        LocalLicenseProvider provider = new FileBackedProvider(licenseFile, 0);
        RlmHandle handle = mock(RlmHandle.class);
        Product studio = new TestProduct.Studio();

        // -1, the code FileBackedProvider gives when no line names the product, yields no status
        // at all.
        assertNull(provider.handleCheckoutError(handle, studio, new RlmException(-1, "no license")));
        IStatus meter = provider.handleCheckoutError(handle, studio, new RlmException(-53, "meter"));
        // -53 gives status 2002 whose message includes the RLM code; the status is a LicenseStatus
        // carrying the product.
        assertEquals(2002, meter.getCode());
        assertEquals("The metered license could not be used (RLM error -53).", meter.getMessage());
        assertEquals(studio, ((LicenseStatus)meter).getProduct());
        // -37 and -6 give 1004 and 1005; -3 gives 1003, with a message naming the product's
        // display name.
        assertEquals(1004, provider.handleCheckoutError(handle, studio, new RlmException(-37, "")).getCode());
        assertEquals(1005, provider.handleCheckoutError(handle, studio, new RlmException(-6, "")).getCode());
        IStatus expired = provider.handleCheckoutError(handle, studio, new RlmException(-3, ""));
        assertEquals(1003, expired.getCode());
        assertEquals("The license of Test studio has expired.", expired.getMessage());

        // -2 and -40 are thrown instead of becoming statuses, each message ending with the code;
        // an unlisted code such as -99 is thrown with RLM's own message.
        assertEquals("The license file is not valid (RLM error -2).", assertThrows(LicenseException.class,
                () -> provider.handleCheckoutError(handle, studio, new RlmException(-2, ""))).getMessage());
        assertEquals("The license is used irregularly (RLM error -40).", assertThrows(LicenseException.class,
                () -> provider.handleCheckoutError(handle, studio, new RlmException(-40, ""))).getMessage());
        assertEquals("The license could not be checked out: out of memory", assertThrows(LicenseException.class,
                () -> provider.handleCheckoutError(handle, studio, new RlmException(-99, "out of memory"))).getMessage());
    }

    @Test
    void floatingLicencesInUseAndRoamingLicencesAreCheckedInAndRefused() throws Exception {
        write(licenseFile, "LICENSE studio inuse\nLICENSE viewer roaming\n");
        // Not registered with the activator, so checkoutLicenses can be called and its results
        // inspected directly.
        FileBackedProvider provider = new FileBackedProvider(licenseFile, 0);

        // Both checkouts succeed, but studio's status -25 and viewer's roaming flag make both
        // unusable, and one status with code 1002 and the in-use message comes back.
        IStatus status = provider.checkoutLicenses(List.of(new TestProduct.Studio(), new TestProduct.Viewer()));
        assertEquals(1002, status.getCode());
        assertEquals(Messages.activation_floatingLicenseInuse, status.getMessage());
        // No licence is kept, and each checked-out mock received checkin.
        assertEquals(List.of(), provider.getLicenses());
        verify(provider.checkedOut.get(0)).checkin();
        verify(provider.checkedOut.get(1)).checkin();
        // While the provider holds no licence, checkHasFeature throws for this status.
        assertThrows(LicenseException.class, () -> provider.checkHasFeature(status));

        write(licenseFile, "LICENSE studio\n");
        provider.checkoutLicenses(List.of(new TestProduct.Studio()));
        // A plain line now checks out as a production licence, after which the same status no
        // longer makes checkHasFeature throw.
        assertEquals(License.Type.PRODUCTION, provider.getLicenses().get(0).getType());
        provider.checkHasFeature(status);
    }
}
