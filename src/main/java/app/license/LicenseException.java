/*
 * A checked exception that license sources throw from activate. LicenseActivator logs it and
 * passes it to its error handlers, and each constructor forwards to the matching Exception
 * constructor.
 */
package app.license;

public class LicenseException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public LicenseException() {
        super();
    }
    
    public LicenseException(String message) {
        super(message);
    }
    
    public LicenseException(Throwable cause) {
        super(cause);
    }
    
    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
