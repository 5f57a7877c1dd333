// Stand-in for the RLM Java client, which no registry serves: only the members that app.license calls.
package com.reprisesoftware.rlm;

/**
 * A product that the licence paths offer, with its licensed version.
 */
public class RlmAvailableProduct {
    private final String version;

    public RlmAvailableProduct(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
