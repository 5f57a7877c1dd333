package app.license;

import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import net.dalvavo.core.product.Product;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License provider which retrieves {@link License}s from one or more local RLM license paths.
 */
public class LocalLicenseProvider extends RlmLicenseProvider {
    /**
     * A separate logger is used, so messages from this class are logged under
     * LocalLicenseProvider.
     */
    private static final Logger LOG = LoggerFactory.getLogger(LocalLicenseProvider.class);

    private static final String ROAMING_KEY = "RLM_ROAM";

    final List<Path> licensePaths;
    List<Product> products = Collections.emptyList();

    /**
     * Constructs a new instance.
     * 
     * @param licensePaths
     *            the paths to RLM license files
     * @param appPath
     *            the application path
     * @param options
     *            options for RLM
     * @param flags
     *            the flags
     */
    protected LocalLicenseProvider(List<Path> licensePaths, Path appPath, String[] options, int flags) {
        super(appPath, options, flags);
        this.licensePaths = licensePaths;
    }

    @Override
    public IStatus activate(Collection<Product> products) throws LicenseException {
        List<RlmProductLicense> prevLicenses;
        IStatus activationStatus;
        List<RlmProductLicense> newLicenses;
        // The checkout is done under the lock, and listeners are notified after it is released.
        // They are notified only when the license list actually changed.
        synchronized (this) {
            this.products = new ArrayList<>(products);
            prevLicenses = getLicenses();
            activationStatus = checkoutWithReactivation(products);
            newLicenses = getLicenses();
        }
        if (!prevLicenses.equals(newLicenses)) {
            notifyActivated();
        }
        return activationStatus;
    }

    @Override
    public void deactivate() {
        List<RlmProductLicense> prevLicenses;
        List<RlmProductLicense> newLicenses;
        synchronized (this) {
            this.products = Collections.emptyList();
            prevLicenses = getLicenses();
            shutdownProvider();
            newLicenses = getLicenses();
        }
        if (!prevLicenses.equals(newLicenses)) {
            notifyActivated();
        }
    }

    /**
     * Adds a local/individual license file. If no license file exists for this provider, the specified file will be
     * used as the file. Otherwise, the new file is merged with the pre-existing file.
     * 
     * @param newLicensePath
     *            the location of the new file
     * @throws LicenseException
     *             when failed to add the new file
     */
    public IStatus addLicenseFile(Path newLicensePath, boolean force) throws LicenseException {
        List<RlmProductLicense> prevLicenses;
        IStatus activationStatus = null;
        LicenseException failure = null;
        List<RlmProductLicense> newLicenses;
        synchronized (this) {
            prevLicenses = getLicenses();
            try {
                activationStatus = applyLicenseFile(this.products, newLicensePath, force);
            } catch (LicenseException e) {
                // A refused file has already replaced the licenses, so listeners are told as well.
                failure = e;
            }
            newLicenses = getLicenses();
        }
        if (!prevLicenses.equals(newLicenses)) {
            notifyActivated();
        }
        // The deactivation notification is sent every time, even when the licenses did not change
        // or the file was refused.
        notifyDeactivated();
        if (failure != null) {
            throw failure;
        }
        return activationStatus;
    }

    /**
     * Adds a local/individual license file. If no license file exists for this provider, the specified file will be
     * used as the file. Otherwise, the new file is merged with the pre-existing file.
     * 
     * @param newLicensePath
     *            the location of the new file
     * @throws LicenseException
     *             when failed to add the new file
     */
    public IStatus addLicenseFile(Path newLicensePath) throws LicenseException {
        return addLicenseFile(newLicensePath, false);
    }

    /**
     * A handle replaced by another provider's newer one is shut down and reopened before the
     * checkout.
     */
    protected IStatus checkoutWithReactivation(Collection<Product> products) throws LicenseException {
        if (isHandleStale()) {
            LOG.debug("Shutting down the stale RlmHandle before reactivating the provider");
            shutdownProvider();
        }
        if (this.handle == null) {
            LOG.debug("Activating local license provider");
            activate();
        }
        return checkoutLicenses(products);
    }

    protected void shutdownProvider() {
        if (this.handle != null) {
            LOG.debug("Shutting down local license provider");
            disposeLicenses();
            // Licenses are disposed before the handle closes, because checkin goes through the
            // handle that is still open.
            closeHandle();
        }
    }

    /**
     * Writes the new license file to the existing location, merging it with the pre-existing content if any. On
     * failure the previous file is restored.
     * 
     * @param products
     *            the products to activate
     * @param newLicensePath
     *            the new license file
     * @throws LicenseException
     *             when failed to merge
     */
    protected IStatus applyLicenseFile(Collection<Product> products, Path newLicensePath, boolean force)
            throws LicenseException {
        LOG.debug("Registering local license file '{}'", newLicensePath);

        IStatus status = Status.OK_STATUS;
        // Records whether any licenses were held before the change, so a failed apply can restore
        // the earlier checkout.
        boolean isLicensed = !this.licenses.isEmpty();
        // Only the first license path is written to. The other paths are read only.
        Path licenseFile = this.licensePaths.get(0);
        try {
            boolean success = false;
            Path licenseBackup = null;
            try {
                Set<Product> prevLicensedProducts = getProducts();
                Path parentDir = licenseFile.toAbsolutePath().getParent();
                if (parentDir != null) {
                    if (Files.exists(licenseFile)) {
                        licenseBackup = Files.createTempFile(parentDir, ".license-", ".lic");
                        Files.copy(licenseFile, licenseBackup, StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        Files.createDirectories(parentDir);
                    }
                }
                // The new file is first tried on its own. If checkHasFeature fails, this aborts
                // before anything is merged.
                writeMergedLicenseFile(licenseFile, newLicensePath, null);
                shutdownProvider();
                status = checkoutWithReactivation(products);
                if (!force) {
                    checkHasFeature(status);
                }
                if (licenseBackup != null) {
                    // When a previous file existed, the new content is then merged in front of the
                    // old. Products licensed before are checked out again together with those
                    // licensed now.
                    writeMergedLicenseFile(licenseFile, newLicensePath, licenseBackup);
                    Set<Product> newLicensedProducts = new LinkedHashSet<>(prevLicensedProducts);
                    newLicensedProducts.addAll(getProducts());
                    shutdownProvider();
                    status = checkoutWithReactivation(newLicensedProducts);
                    if (!force) {
                        checkHasFeature(status);
                    }
                }
                success = true;
            } finally {
                // On failure the original file is restored, or the written file is deleted if
                // there was none. Providers that held licenses are then checked out again against
                // the restored file.
                if (!success) {
                    if (licenseBackup != null) {
                        Files.copy(licenseBackup, licenseFile, StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        Files.deleteIfExists(licenseFile);
                    }
                }
                // The temporary backup is always removed, whether the apply succeeded or failed.
                if (licenseBackup != null) {
                    Files.deleteIfExists(licenseBackup);
                }
                if (!success) {
                    shutdownProvider();
                    if (isLicensed) {
                        checkoutWithReactivation(products);
                    }
                }
            }
        } catch (IOException e) {
            throw new LicenseException(getIoErrorMessage(e), e);
        }
        return status;
    }

    protected void writeMergedLicenseFile(Path licensePath, Path newLicensePath, Path licenseBackup)
            throws IOException {
        try (InputStream newContent = Files.newInputStream(newLicensePath, StandardOpenOption.READ)) {
            InputStream oldContent = null;
            try {
                InputStream sourceStream;
                if (licenseBackup != null) {
                    // new content, a newline, then the pre-existing content
                    oldContent = Files.newInputStream(licenseBackup, StandardOpenOption.READ);
                    // The newline keeps the last line of the new content from running into the
                    // first line of the old.
                    InputStream delimiter = new ByteArrayInputStream(new byte[] { '\n' });
                    sourceStream = new SequenceInputStream(
                            Collections.enumeration(Arrays.asList(newContent, delimiter, oldContent)));
                } else {
                    sourceStream = newContent;
                }
                Files.copy(sourceStream, licensePath, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                if (oldContent != null) {
                    oldContent.close();
                }
            }
        }
    }

    @Override
    protected String getLicensePath() {
        // All license paths are joined with the platform path separator, giving a single RLM
        // search path.
        StringJoiner joiner = new StringJoiner(File.pathSeparator);
        for (Path licensePath : this.licensePaths) {
            joiner.add(licensePath.toString());
        }
        return joiner.toString();
    }

    @Override
    protected boolean isLicenseAvailable(RlmLicense rlmLicense, Product product, MultiStatus status)
            throws RlmException {
        // Roaming licenses are never accepted by this provider.
        if (rlmLicense.isRoaming()) {
            return false;
        }
        return super.isLicenseAvailable(rlmLicense, product, status);
    }

    @Override
    RlmLicense checkoutRlmLicense(RlmHandle handle, String feature, String version, int handles) throws RlmException {
        try {
            return super.checkoutRlmLicense(handle, feature, version, handles);
        } catch (RlmException e) {
            // with no available product, check out and release the feature without a version
            if (e.getCode() == -6 && handle.getAvailableProducts(feature, "") == null) {
                RlmLicense tmpRlmLicense = new RlmLicense(handle, feature, "", handles);
                tmpRlmLicense.checkin();
            }
            throw e;
        }
    }

    @SuppressWarnings("javadoc")
    public static class Builder extends RlmProviderBuilder<Builder> {
        final List<Path> licensePaths = new ArrayList<>();

        public Builder(Path licensePath, Path appPath) {
            super(appPath);
            this.licensePaths.add(Objects.requireNonNull(licensePath, "licensePath"));
        }

        Builder(Path appPath) {
            super(appPath);
        }

        public Builder addLicensePath(Path licensePath) {
            this.licensePaths.add(Objects.requireNonNull(licensePath, "licensePath"));
            return this;
        }

        @Override
        String[] buildOptions() {
            // Always adds RLM_ROAM with an empty value. Because buildOptions changes the builder,
            // calling create again keeps the same single entry.
            withOption(ROAMING_KEY, "");
            return super.buildOptions();
        }

        @Override
        public LicenseSource create() {
            return new LocalLicenseProvider(this.licensePaths, this.appPath, buildOptions(), this.flags);
        }
    }
}
