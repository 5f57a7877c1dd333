/*
 * An Eclipse status that also records the product it concerns, so LicenseActivator can file errors
 * by product name. Each constructor passes the provider's runtime class to Status and then
 * requires a non-null product.
 */
package app.license;

import java.util.Objects;

import net.dalvavo.core.product.Product;

import org.eclipse.core.runtime.Status;

public class LicenseStatus extends Status {
    public static final int STATUS_CODE_1001 = 1001;
    public static final int STATUS_CODE_1002 = 1002;
    public static final int STATUS_CODE_1003 = 1003;
    public static final int STATUS_CODE_1004 = 1004;
    public static final int STATUS_CODE_1005 = 1005;
    public static final int STATUS_CODE_2001 = 2001;
    public static final int STATUS_CODE_2002 = 2002;
    
    private Object provider;
    private Product product;
    
    /**
     * A null provider fails in providerClassOf before the Status part is built. A null product
     * fails in setProduct right after it.
     */
    public LicenseStatus(int severity, Object provider, Product product,
            int code, String message, Throwable exception) {
        super(severity, providerClassOf(provider), code, message,
                exception);
        setProduct(product);
    }
    
    public LicenseStatus(int severity, Object provider, Product product,
            String message, Throwable exception) {
        super(severity, providerClassOf(provider), message, exception);
        setProduct(product);
    }
    
    public LicenseStatus(int severity, Object provider, Product product,
            String message) {
        super(severity, providerClassOf(provider), message);
        setProduct(product);
    }
    
    public Object getProvider() {
        return provider;
    }
    
    public Product getProduct() {
        return product;
    }
    
    protected void setProvider(Object provider) {
        this.provider = Objects.requireNonNull(provider, "provider");
    }
    
    protected void setProduct(Product product) {
        this.product = Objects.requireNonNull(product, "product");
    }
    
    /**
     * Throws NullPointerException for a null provider. Otherwise it returns the object's runtime
     * class, not the object itself.
     */
    static Class<?> providerClassOf(Object provider) {
        Objects.requireNonNull(provider, "provider");
        
        return provider.getClass();
    }
}
