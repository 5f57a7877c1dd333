/*
 * Holds a license's data in protected fields that subclasses fill in, and each License getter
 * returns its field unchanged. No value is checked or converted here. A getter returns null until
 * a subclass assigns its field, except for the constraints, which start as an empty set.
 */
package app.license;

import java.time.temporal.Temporal;
import java.util.Collections;
import java.util.Set;

import net.dalvavo.core.product.License;
import net.dalvavo.core.product.Product;

public abstract class AbstractLicense implements License {
    protected Product product;
    protected Type type;
    /**
     * The initial value is the shared immutable empty set, so callers can iterate it straight
     * away. A subclass must assign a new set rather than add to this one.
     */
    protected Set<Constraint> constraints = Collections.emptySet();
    protected String identifier;
    protected String userName;
    protected String organizationName;
    protected String version;
    protected Temporal validFrom;
    protected Temporal validThrough;
    protected Temporal supportFrom;
    protected Temporal supportThrough;

    @Override
    public Product getProduct() {
        return product;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public Set<Constraint> getConstraints() {
        return constraints;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }
    
    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getUserName() {
        return userName;
    }
    
    @Override
    public String getOrganizationName() {
        return organizationName;
    }

    @Override
    public Temporal getValidFrom() {
        return validFrom;
    }

    @Override
    public Temporal getValidThrough() {
        return validThrough;
    }

    @Override
    public Temporal getSupportFrom() {
        return supportFrom;
    }

    @Override
    public Temporal getSupportThrough() {
        return supportThrough;
    }
}
