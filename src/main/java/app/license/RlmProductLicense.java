/*
 * Wraps one checked-out RLM license as a License for a product. The constructor reads the type,
 * identifier, constraints, user, organization, validity and either support dates or version from
 * the RLM license fields. The static helpers serve the provider: getVersionKey builds the version
 * string used at checkout, and getUnusableMessage builds error text from the versions the handle
 * lists as available. dispose checks the RLM license back in a single time.
 */
package app.license;

import com.reprisesoftware.rlm.RlmAvailableProduct;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.dalvavo.core.product.License;
import net.dalvavo.core.product.Product;
import net.dalvavo.core.product.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link License} implementation based on RLM Java API.
 */
public class RlmProductLicense extends AbstractLicense {
    private static final Logger LOG = LoggerFactory.getLogger(RlmProductLicense.class);

    /**
     * Case-insensitive day-month-year text with an English month abbreviation, used for RLM start
     * and expiration fields.
     */
    static final DateTimeFormatter DATE_FORMAT = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("d-MMM-yyyy").toFormatter(Locale.US);
    /**
     * A four-digit year, a dot, then two-digit month and day; it is used both to parse RLM
     * versions into dates and to format release dates as checkout version keys.
     */
    static final DateTimeFormatter VERSION_DATE_FORMAT = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("yyyy.MMdd").toFormatter(Locale.US);

    RlmLicense rlmLicense;

    protected RlmProductLicense(RlmLicense rlmLicense, Product product) {
        this.product = Objects.requireNonNull(product, "product");
        this.rlmLicense = Objects.requireNonNull(rlmLicense, "rlmLicense");

        this.type = toLicenseType(rlmLicense.getType());
        // A null contract becomes an empty identifier. A contract of "ID;faculty" gives the
        // identifier "ID" and the constraints {FACULTY}. Without a semicolon, the whole contract
        // is the identifier and the constraints keep their default.
        String contract = Objects.toString(rlmLicense.getContract(), "");
        int semiPos = contract.indexOf(';');
        if (semiPos < 0) {
            this.identifier = contract;
        } else {
            this.identifier = contract.substring(0, semiPos);
            this.constraints = parseConstraints(contract, semiPos + 1);
        }
        String customer = Objects.toString(rlmLicense.getCustomer(), "");
        // The customer is split at the first semicolon only, so "u;org;x" gives the user "u" and
        // the organization "org;x".
        int customerSemiPos = customer.indexOf(';');
        if (customerSemiPos < 0) {
            this.userName = customer;
            this.organizationName = "";
        } else {
            this.userName = customer.substring(0, customerSemiPos);
            this.organizationName = customer.substring(customerSemiPos + 1);
        }
        this.validFrom = parseDate(rlmLicense.getStart());
        this.validThrough = parseDate(rlmLicense.getExpiration());

        // In release mode, only production licenses get support dates, and the end of support is
        // read from the RLM version as a date. All other modes keep the raw RLM version string.
        switch (product.getLicensingMode()) {
        case RELEASE:
            if (this.type == License.Type.PRODUCTION) {
                this.supportFrom = this.validFrom;
                this.supportThrough = parseVersionDate(rlmLicense.getVersion());
            }
            break;
        case MICRO_VERSION:
        case MINOR_VERSION:
        default:
            this.version = rlmLicense.getVersion();
            break;
        }

        LOG.trace("Checked out license for product '{}'", product.getName());
    }

    public void dispose() {
        // The field is nulled after checkin, so a repeated dispose does nothing.
        if (this.rlmLicense != null) {
            this.rlmLicense.checkin();
            this.rlmLicense = null;
            LOG.trace("Checked in license for product '{}'", this.product.getName());
        }
    }

    @Override
    public boolean isProvisional() {
        // The license counts as provisional when its detached demo value is positive.
        return this.rlmLicense.getDetachedDemo() > 0;
    }

    public IStatus getStatus() {
        return Status.OK_STATUS;
    }

    static String getUnusableMessage(RlmHandle handle, Product product) {
        switch (product.getLicensingMode()) {
        case RELEASE:
            return getUnusableReleaseMessage(handle, product);
        case MINOR_VERSION:
        case MICRO_VERSION:
        default:
            return getUnusableVersionMessage(handle, product);
        }
    }

    static String getUnusableVersionMessage(RlmHandle handle, Product product) {
        String availableVersion = getAvailableVersion(handle, product);
        Product.LicensingMode mode = product.getLicensingMode();
        return NLS.bind(Messages.activation_unusableVersion, new Object[] {
                availableVersion != null ? mode.formatVersionRange(availableVersion) : null, product.getVersion(),
                product.getDisplayName() });
    }

    static String getUnusableReleaseMessage(RlmHandle handle, Product product) {
        Temporal availableReleaseDate = getAvailableVersionDate(handle, product);
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
        // "<N/A>" appears when the handle lists no version or when that version does not parse as
        // a date.
        return NLS.bind(Messages.activation_unusableRelease,
                new Object[] { availableReleaseDate != null ? formatter.format(availableReleaseDate) : "<N/A>",
                        formatter.format(product.getRelease()), product.getDisplayName() });
    }

    static String getAvailableVersion(RlmHandle handle, Product product) {
        // The first RlmAvailableProduct in the raw list supplies the version. A null list is
        // treated as empty, and elements of other types are skipped.
        List availableProducts = handle.getAvailableProducts(product.getName(), "");
        for (Object obj : (availableProducts != null ? availableProducts : Collections.emptyList())) {
            if (obj instanceof RlmAvailableProduct) {
                return ((RlmAvailableProduct) obj).getVersion();
            }
        }
        return null;
    }

    static Temporal getAvailableVersionDate(RlmHandle handle, Product product) {
        String availableVersion = getAvailableVersion(handle, product);
        return availableVersion != null ? parseVersionDate(availableVersion) : null;
    }

    static License.Type toLicenseType(int rlmLicenseType) {
        switch (rlmLicenseType) {
        // Only RLM type 2 maps to evaluation; every other type is treated as production.
        case 2:
            return License.Type.EVALUATION;
        default:
            return License.Type.PRODUCTION;
        }
    }

    static Set<License.Constraint> parseConstraints(String contract, int start) {
        Set<License.Constraint> constraints = EnumSet.noneOf(License.Constraint.class);
        int pos = start;
        do {
            int semiPos = contract.indexOf(';', pos);
            // Tokens between semicolons are trimmed, and empty tokens are skipped. For example,
            // "ID; faculty ;x" with start 3 adds FACULTY and logs "x" as unknown.
            String token = contract.substring(pos, semiPos < 0 ? contract.length() : semiPos).trim();
            if (!token.isEmpty()) {
                switch (token) {
                case "faculty":
                    constraints.add(License.Constraint.FACULTY);
                    break;
                default:
                    LOG.info("Found unknown constraint: {}", token);
                    break;
                }
            }
            // When no further semicolon exists, indexOf returns -1, which makes pos 0 and ends the
            // loop.
            pos = semiPos + 1;
        } while (pos > 0);
        // Returns the shared empty set when nothing was recognized, and otherwise an unmodifiable
        // view.
        if (constraints.isEmpty()) {
            return Collections.emptySet();
        } else {
            return Collections.unmodifiableSet(constraints);
        }
    }

    static Temporal parseDate(String date) {
        // A null result means no bound. Missing dates and "permanent" map to null, and unparseable
        // text is logged and also gives null.
        if (date == null || date.isEmpty() || date.equals("permanent")) {
            return null;
        }
        try {
            return LocalDate.parse(date, DATE_FORMAT);
        } catch (DateTimeException e) {
            LOG.warn("Failed to parse date", e);
        }
        return null;
    }

    static Temporal parseVersionDate(String versionDate) {
        if (versionDate == null || versionDate.isEmpty()) {
            return null;
        }
        try {
            TemporalAccessor partial = VERSION_DATE_FORMAT.parse(versionDate);
            // The date is built from the parsed fields, so an impossible month or day raises
            // DateTimeException, which is logged and gives null.
            return LocalDate.of(partial.get(ChronoField.YEAR), partial.get(ChronoField.MONTH_OF_YEAR),
                    partial.get(ChronoField.DAY_OF_MONTH));
        } catch (DateTimeException e) {
            LOG.warn("Failed to parse date", e);
        }
        return null;
    }

    static String getVersionKey(Product product) {
        // Release mode uses the formatted release date. Minor and micro modes give "major.minor",
        // for example "3.4" for 3.4.1, and any other mode gives "major.0", for example "3.0".
        switch (product.getLicensingMode()) {
        case RELEASE:
            return formatVersionDate(product.getRelease());
        case MINOR_VERSION:
        case MICRO_VERSION:
            return majorMinorVersionKey(product.getVersion());
        default:
            return majorVersionKey(product.getVersion());
        }
    }

    static String majorVersionKey(String productVersion) {
        Version version = Version.parseVersion(productVersion);
        return String.valueOf(version.getMajor()) + ".0";
    }

    static String majorMinorVersionKey(String productVersion) {
        Version version = Version.parseVersion(productVersion);
        return String.valueOf(version.getMajor()) + '.' + String.valueOf(version.getMinor());
    }

    static String formatVersionDate(Temporal date) {
        return VERSION_DATE_FORMAT.format(date);
    }
}
