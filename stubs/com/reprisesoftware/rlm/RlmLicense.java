// Stand-in for the RLM Java client, which no registry serves: only the members that app.license calls.
package com.reprisesoftware.rlm;

/**
 * A checked-out licence. The stand-in is the licence check and refuses every checkout, whatever
 * the handle, product, version, file or setting: no instance is ever made by it.
 */
public class RlmLicense {
    /** RLM error code for "no licence for the product". */
    private static final int NO_LICENSE = -1;

    private int status;
    private int type;
    private String contract;
    private String customer;
    private String start;
    private String expiration;
    private String version;
    private int detachedDemo;
    private boolean roaming;

    public RlmLicense(RlmHandle handle, String product, String version, int count) throws RlmException {
        throw new RlmException(NO_LICENSE, "No license for product " + product + " " + version);
    }

    public int status() {
        return status;
    }

    public int getType() {
        return type;
    }

    public String getContract() {
        return contract;
    }

    public String getCustomer() {
        return customer;
    }

    public String getStart() {
        return start;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getVersion() {
        return version;
    }

    public int getDetachedDemo() {
        return detachedDemo;
    }

    public boolean isRoaming() {
        return roaming;
    }

    public void checkin() {
    }
}
