/*
 * Replaces the RLM checkout of LocalLicenseProvider with a lookup in its first licence path, so
 * tests can license products by writing text files. Every checkout records its feature name. Each
 * successful one returns a Mockito licence whose demo flag, status and roaming answer follow the
 * line's last word, and the mocks are kept so tests can verify checkin calls.
 */
package app.license;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

/**
 * RLM as the tests need it, behind the stand-in's check: a product is licensed while the first
 * licence file has a line "LICENSE product", which may end in provisional, inuse or roaming; one
 * that ends in expired or future fails as RLM does for such a licence.
 */
class FileBackedProvider extends LocalLicenseProvider {
    final List<String> checkouts = new ArrayList<>();
    final List<RlmLicense> checkedOut = new ArrayList<>();

    FileBackedProvider(Path licenseFile, int flags) {
        // No options are passed, the licence file's folder is the second argument, and flags is
        // handed on as given.
        super(List.of(licenseFile), licenseFile.getParent(), new String[0], flags);
    }

    @Override
    RlmLicense checkoutRlmLicense(RlmHandle handle, String feature, String version, int handles)
            throws RlmException {
        checkouts.add(feature);
        String line;
        try {
            Path file = licensePaths.get(0);
            // A missing file behaves like a file with no matching line; the prefix match also lets
            // "LICENSE studio" match a longer name that starts with studio.
            line = !Files.exists(file) ? "" : Files.readAllLines(file).stream()
                    .filter(l -> l.startsWith("LICENSE " + feature)).findFirst().orElse("");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (line.isEmpty() || line.endsWith("expired") || line.endsWith("future")) {
            // No line gives -1, an expired line -3 and a future line -37, with the line itself as
            // the message.
            throw new RlmException(line.isEmpty() ? -1 : line.endsWith("expired") ? -3 : -37, line);
        }
        RlmLicense license = mock(RlmLicense.class);
        when(license.getDetachedDemo()).thenReturn(line.endsWith("provisional") ? 1 : 0);
        // An inuse line still checks out but answers status -25, which LocalLicenseProviderTest
        // shows is checked in and refused afterwards.
        when(license.status()).thenReturn(line.endsWith("inuse") ? -25 : 0);
        when(license.isRoaming()).thenReturn(line.endsWith("roaming"));
        checkedOut.add(license);
        return license;
    }
}
