/*
 * Opens an RLM handle over the license path a subclass supplies, checks out one license per
 * requested product and holds them as an unmodifiable list. activate creates the handle and
 * records it in the static activeHandle; checkoutLicenses then walks the products, reusing
 * licenses already held and checking out missing ones through checkoutLicense, checkoutRlmLicense,
 * isLicenseAvailable and createProductLicense, while checking in any that are no longer wanted.
 * closeHandle releases the handle, and isHandleStale detects a handle that a later activation in
 * any instance has replaced. RLM errors are turned by handleCheckoutError into status entries,
 * silent skips or LicenseExceptions. The nested builder collects ordered key=value options for the
 * handle.
 */
package app.license;

import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;
import com.sun.jna.Platform;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.dalvavo.core.product.Product;
import net.dalvavo.core.product.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for RLM-based license providers.
 */
abstract class RlmLicenseProvider extends AbstractLicenseSource {
    private static final Logger LOG = LoggerFactory.getLogger(RlmLicenseProvider.class);

    /**
     * Static, so it is shared by every provider instance and holds the handle most recently opened
     * by any of them; isHandleStale compares against it, so activating one provider makes another
     * provider's open handle stale.
     */
    static RlmHandle activeHandle;

    final Path appPath;
    final String[] options;
    final int flags;
    RlmHandle handle;
    /**
     * Always replaced, never changed in place: it is either the shared empty list or an
     * unmodifiable list, so callers can compare a snapshot taken before a change with one taken
     * after it.
     */
    List<RlmProductLicense> licenses = Collections.emptyList();

    RlmLicenseProvider(Path appPath, String[] options, int flags) {
        this.appPath = appPath;
        this.options = options;
        this.flags = flags;
    }

    @Override
    public int getPriority() {
        // The builder's flags double as the source priority.
        return this.flags;
    }

    @Override
    public List<RlmProductLicense> getLicenses() {
        return this.licenses;
    }

    /**
     * Overwrites this.handle without closing an earlier one, so callers close first;
     * LocalLicenseProvider only calls this after shutdownProvider has nulled the handle.
     */
    protected void activate() throws LicenseException {
        try {
            // A native linking failure is also reported as a LicenseException, so a missing RLM
            // library surfaces as an activation failure rather than as an Error.
            this.handle = createHandle(getLicensePath(), this.appPath.toString(), getAlias(), this.options);
        } catch (RlmException | UnsatisfiedLinkError e) {
            throw new LicenseException(e.getMessage(), e);
        }
        try {
            // Setting the user is best effort: any failure is only logged and activation still
            // succeeds.
            String userName = System.getProperty("user.name");
            if (userName != null) {
                this.handle.setUser(userName);
            }
        } catch (Exception e) {
            LOG.warn("Failed to retrieve user name", e);
        }
        // remember the most recently opened handle
        activeHandle = this.handle;
    }

    protected void closeHandle() {
        // The shared pointer is cleared only if it still points at this handle, so closing a stale
        // handle leaves the newer handle of another provider recorded.
        if (activeHandle == this.handle) {
            activeHandle = null;
        }
        // Close failures are only logged and the field is nulled anyway, so a later activate
        // always opens a fresh handle.
        try {
            this.handle.close();
        } catch (Exception | UnsatisfiedLinkError e) {
            LOG.error("Failed to dispose handle", e);
        }
        this.handle = null;
    }

    /**
     * Result order follows the products. For example, with held licenses [A, B] and products [B,
     * C], B is reused, C is checked out and A is disposed (checked in), leaving [B, C]. A product
     * whose checkout is refused or fails softly is simply left out.
     */
    protected IStatus checkoutLicenses(Collection<Product> products) throws LicenseException {
        MultiStatus status = new MultiStatus(getClass(), 0, null);
        List<RlmProductLicense> newLicenses = new ArrayList<>(products.size());
        for (Product product : products) {
            RlmProductLicense existingLicense = (RlmProductLicense) getLicense(product);
            if (existingLicense != null) {
                newLicenses.add(existingLicense);
            } else {
                RlmProductLicense newLicense = checkoutLicense(product, status);
                if (newLicense != null) {
                    newLicenses.add(newLicense);
                }
            }
        }
        for (RlmProductLicense prevLicense : this.licenses) {
            if (!newLicenses.contains(prevLicense)) {
                prevLicense.dispose();
            }
        }
        // The field is replaced only when the contents differ, and an empty result always becomes
        // the shared empty list.
        if (newLicenses.isEmpty()) {
            this.licenses = Collections.emptyList();
        } else if (!newLicenses.equals(this.licenses)) {
            this.licenses = Collections.unmodifiableList(newLicenses);
        }
        // One failure is returned as that product's own status, while two or more are returned
        // wrapped in the MultiStatus.
        if (!status.isOK()) {
            IStatus[] children = status.getChildren();
            return children.length == 1 ? children[0] : status;
        }
        return Status.OK_STATUS;
    }

    protected RlmProductLicense checkoutLicense(Product product, MultiStatus status) throws LicenseException {
        String feature = product.getName();
        String version = RlmProductLicense.getVersionKey(product);
        RlmLicense rlmLicense;
        try {
            // The RLM feature is the product name and the version is the key built by
            // getVersionKey, for example "3.4" for a minor-version product with version 3.4.1; one
            // license is requested.
            rlmLicense = checkoutRlmLicense(this.handle, feature, version, 1);
            // The flag actually marks that ownership passed to a product license; in every other
            // case, whether the license is refused or createProductLicense throws, the finally
            // block checks the RLM license back in.
            boolean checkedIn = false;
            try {
                if (!isLicenseAvailable(rlmLicense, product, status)) {
                    return null;
                }
                RlmProductLicense productLicense = createProductLicense(rlmLicense, unwrapProduct(product));
                checkedIn = true;
                return productLicense;
            } finally {
                if (!checkedIn) {
                    rlmLicense.checkin();
                }
            }
        } catch (RlmException e) {
            LoggerFactory.getLogger(e.getClass()).info("{}: {}", product.getName(), e.getMessage());
            // A returned status is collected and a null is skipped. A thrown LicenseException
            // leaves this method and aborts the whole checkoutLicenses loop.
            IStatus resultStatus = handleCheckoutError(this.handle, product, e);
            if (resultStatus != null) {
                status.add(resultStatus);
            }
            return null;
        } catch (UnsatisfiedLinkError e) {
            LOG.error("Failed to checkout license", e);
            throw new LicenseException(e.getMessage(), e);
        }
    }

    protected Product unwrapProduct(Product product) {
        // The license always holds the underlying product, not the descriptor wrapper.
        return product instanceof Product.Descriptor ? ((Product.Descriptor) product).getProduct() : product;
    }

    protected boolean isLicenseAvailable(RlmLicense rlmLicense, Product product, MultiStatus status) throws RlmException {
        // An RLM status of -25 is refused with error code 1002; checkoutLicense then checks the
        // license back in.
        if (rlmLicense.status() == -25) {
            status.add(
                    new LicenseStatus(IStatus.ERROR, this, product, LicenseStatus.STATUS_CODE_1002,
                            Messages.activation_floatingLicenseInuse, null));
            return false;
        }
        return true;
    }

    protected RlmProductLicense createProductLicense(RlmLicense rlmLicense, Product product) {
        return new RlmProductLicense(rlmLicense, product);
    }

    protected void disposeLicenses() {
        for (RlmProductLicense license : this.licenses) {
            try {
                license.dispose();
            } catch (Exception e) {
                LOG.error("Failed to dispose license", e);
            }
        }
        this.licenses = Collections.emptyList();
    }

    protected void checkHasFeature(IStatus status) throws LicenseException {
        // allMatch is true on an empty stream, so holding no licenses at all also throws, as does
        // holding only provisional ones.
        if (this.licenses.stream().allMatch(RlmProductLicense::isProvisional)) {
            throw new LicenseException(Messages.activation_hasNoFeature, status.getException());
        }
    }

    protected abstract String getLicensePath();

    protected String getAlias() {
        // The empty default leaves the alternate license name blank when the handle is created.
        return "";
    }

    /**
     * Adds angle brackets around binary data.
     *
     * @param data
     *            the binary data to wrap
     * @return a {@link String} containing the binary data enclosed in angle brackets
     */
    protected String wrapInBrackets(byte[] data) {
        // For example, the bytes of abc become "<abc>"; the wrapped bytes are decoded as UTF-8.
        byte[] newData = new byte[data.length + 2];
        newData[0] = '<';
        System.arraycopy(data, 0, newData, 1, data.length);
        newData[data.length + 1] = '>';
        return new String(newData, StandardCharsets.UTF_8);
    }

    /**
     * Replaces an argument value in the array of arguments passed to the RLM handle. If a value for the specified key
     * does not exist, this method does nothing.
     * 
     * @param key
     *            the RLM argument key
     * @param value
     *            the new RLM argument value
     * @return {@code true} if the specified key was replaced; {@code false} otherwise
     */
    protected boolean replaceOption(String key, String value) {
        for (int i = 0; i < this.options.length; ++i) {
            // The '=' check right after the key stops a key from matching a longer one, so "RLM"
            // does not match "RLM_ROAM=". Only the first match is replaced, in the shared options
            // array itself, so handles created later see the new value.
            if (this.options[i].startsWith(key) && this.options[i].startsWith("=", key.length())) {
                this.options[i] = key + "=" + value;
                return true;
            }
        }
        return false;
    }

    protected String getIoErrorMessage(IOException e) {
        // NoSuchFileException and AccessDeniedException supply the affected file name. A
        // FileNotFoundException supplies its message instead, and any other IOException gets a
        // generic message.
        if (e instanceof NoSuchFileException) {
            String file = ((NoSuchFileException) e).getFile();
            return NLS.bind(Messages.activation_fileNotFound, file);
        } else if (e instanceof AccessDeniedException) {
            String file = ((AccessDeniedException) e).getFile();
            return NLS.bind(Messages.activation_fileAccessDenied, file);
        } else if (e instanceof FileNotFoundException) {
            return NLS.bind(Messages.activation_fileNotFound, e.getMessage());
        } else if (e instanceof IOException) {
            return Messages.activation_ioError;
        } else {
            return e.getMessage();
        }
    }

    /**
     * Each RLM error code leads to one of three outcomes: an error status for the product, null to
     * skip the product silently, or a LicenseException that stops the checkout.
     */
    protected IStatus handleCheckoutError(RlmHandle handle, Product product, RlmException e)
            throws LicenseException {
        // RLM error codes
        switch (e.getCode()) {
        case -54:
        case -53:
            // The numeric code is embedded in the message.
            return new LicenseStatus(IStatus.ERROR, this, product, LicenseStatus.STATUS_CODE_2002,
                    NLS.bind(Messages.activation_meterError, e.getCode()), e);

        case -49:
        case -18:
        case -1:
            // No status is added, so the product stays unlicensed without any reported error.
            return null;

        case -47:
        case -46:
        case -45:
        case -36:
        case -26:
        case -7:
        case -5:
        case -2:
            // The code is embedded in the message, and the exception ends the whole checkout.
            throw new LicenseException(NLS.bind(Messages.activation_badLicenseFile, e.getCode()), e);

        case -40:
            throw new LicenseException(NLS.bind(Messages.activation_unregularUse, e.getCode()), e);

        case -37:
            return new LicenseStatus(IStatus.ERROR, this, product, LicenseStatus.STATUS_CODE_1004,
                    NLS.bind(Messages.activation_notStarted, product.getDisplayName()), e);

        case -6:
            // The message is built from the versions the handle lists as available for the
            // product.
            return new LicenseStatus(IStatus.ERROR, this, product, LicenseStatus.STATUS_CODE_1005,
                    RlmProductLicense.getUnusableMessage(handle, product), e);

        case -3:
            return new LicenseStatus(IStatus.ERROR, this, product, LicenseStatus.STATUS_CODE_1003,
                    NLS.bind(Messages.activation_expired, product.getDisplayName()), e);

        default:
            // unexpected error
            throw new LicenseException(NLS.bind(Messages.activation_checkoutError, e.getMessage()), e);
        }
    }

    protected boolean isHandleStale() {
        // A null handle is never stale. A held handle is stale once activeHandle points elsewhere,
        // which forces LocalLicenseProvider to shut down and reopen.
        return this.handle != null && activeHandle != this.handle;
    }

    protected boolean loadNativeLibrary(String libName) {
        // Looks for the library next to the location of this class's code, under JNA's platform
        // resource folder. Returning false lets the handle fall back to its default loading.
        URL url = ClassLocator.getLocation(RlmLicenseProvider.class);
        if (url == null) {
            return false;
        }
        Path location;
        try {
            location = Paths.get(url.toURI());
        } catch (URISyntaxException e) {
            LOG.debug("Failed to get file path for '" + url + "'", e);
            return false;
        }

        // On macOS, mapLibraryName yields, for example, "libx.dylib", which is renamed to
        // "libx.jnilib"; on other platforms the replace changes nothing.
        String fileName = System.mapLibraryName(libName).replace(".dylib", ".jnilib");
        Path libFilePath = location.getParent().resolve(Platform.RESOURCE_PREFIX).resolve(fileName);
        if (!Files.exists(libFilePath)) {
            LOG.warn("Native library '{}' is not found", libFilePath);
            return false;
        }
        LOG.trace("Loading native library: '{}'", libFilePath);
        System.load(libFilePath.toString());
        return true;
    }

    RlmHandle createHandle(String rlmFile, String productKey, String licenseAltName, String[] options)
            throws RlmException {
        return new RlmHandle(rlmFile, productKey, licenseAltName, options) {
            @Override
            public void loadLib(String libName) {
                // The bundled library is tried first, and RlmHandle's own loading is used only
                // when loadNativeLibrary returns false.
                if (!loadNativeLibrary(libName)) {
                    super.loadLib(libName);
                }
            }
        };
    }

    RlmLicense checkoutRlmLicense(RlmHandle handle, String feature, String version, int handles) throws RlmException {
        // This is a package-private step that LocalLicenseProvider overrides to add its handling
        // of failed checkouts.
        return new RlmLicense(handle, feature, version, handles);
    }

    /**
     * Base class for RLM-specific license provider factories.
     * 
     * @param <FACTORY>
     *            the factory
     */
    @SuppressWarnings("javadoc")
    abstract static class RlmProviderBuilder<FACTORY extends RlmProviderBuilder<?>>
            implements LicenseSource.SourceFactory {
        /**
         * Options keep their insertion order, and adding the same key again replaces its value in
         * its original position.
         */
        // option keys must be ordered
        final Map<String, String> options = new LinkedHashMap<>();
        final Path appPath;
        int flags;

        RlmProviderBuilder(Path appPath) {
            // The app path is mandatory because it is passed to RlmHandle as the product key.
            this.appPath = Objects.requireNonNull(appPath, "appPath");
        }

        /**
         * Registers an option.
         * 
         * @param key
         *            key of the option
         * @param value
         *            value of the option
         * @return this factory
         */
        @SuppressWarnings("unchecked")
        public FACTORY withOption(String key, String value) {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(value, "value");
            // Registering an existing key again changes its value but keeps its position in the
            // map.
            this.options.put(key, value);
            return (FACTORY) this;
        }

        /**
         * Sets the flags of the returned {@link LicenseSource}.
         * 
         * @return this factory
         */
        @SuppressWarnings("unchecked")
        public FACTORY withFlags(int flags) {
            // The flags are later passed to the provider and reported as its priority.
            this.flags = flags;
            return (FACTORY) this;
        }

        String[] buildOptions() {
            // Options are built in insertion order as "key=value" strings. For example, A=1
            // followed by RLM_ROAM with an empty value yields ["A=1", "RLM_ROAM="].
            List<String> options = new ArrayList<>();
            for (Map.Entry<String, String> entry : this.options.entrySet()) {
                options.add(entry.getKey() + "=" + entry.getValue());
            }
            return options.toArray(new String[options.size()]);
        }
    }
}
