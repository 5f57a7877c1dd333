/*
 * Carries the list of features that a verification lacked and builds the message from it, so
 * handlers can read either the text or the list.
 */
package app.license;

import java.util.List;
import java.util.stream.Collectors;

import net.dalvavo.core.product.Feature;

/**
 * Tells the error handlers which features a verification found missing.
 */
public class MissingFeaturesException extends LicenseException {
    private static final long serialVersionUID = 1L;

    private final List<? extends Feature> requiredFeatures;

    public MissingFeaturesException(List<? extends Feature> requiredFeatures) {
        // Joined with ", ", so [EXPORT, PRINT] gives "Missing features: EXPORT, PRINT"; the list
        // itself is stored as passed in.
        super("Missing features: " + requiredFeatures.stream().map(String::valueOf)
                .collect(Collectors.joining(", ")));
        this.requiredFeatures = requiredFeatures;
    }

    public List<? extends Feature> getRequiredFeatures() {
        return requiredFeatures;
    }
}
