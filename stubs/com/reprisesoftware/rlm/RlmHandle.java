// Stand-in for the RLM Java client, which no registry serves: only the members that app.license calls.
package com.reprisesoftware.rlm;

import java.util.List;

/**
 * A handle on the licence paths. The stand-in loads no native library and knows no product.
 */
public class RlmHandle {
    public RlmHandle(String rlmFile, String productKey, String licenseAltName, String[] options)
            throws RlmException {
        loadLib("rlm");
    }

    /**
     * Loads the native RLM library; the stand-in has none to load.
     */
    public void loadLib(String libName) {
    }

    public void setUser(String userName) {
    }

    /**
     * The products available for a feature; null, since nothing is available here.
     */
    @SuppressWarnings("rawtypes")
    public List getAvailableProducts(String product, String version) {
        return null;
    }

    public void close() {
    }
}
