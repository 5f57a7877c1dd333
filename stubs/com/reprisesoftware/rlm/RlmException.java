// Stand-in for the RLM Java client, which no registry serves: only the members that app.license calls.
package com.reprisesoftware.rlm;

/**
 * An RLM failure with its RLM error code.
 */
public class RlmException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int code;

    public RlmException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
