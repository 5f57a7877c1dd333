/*
 * Features offered by the test products; every TestProduct includes CORE alongside one other
 * feature.
 */
package app.license;

import net.dalvavo.core.product.Feature;

/**
 * The tests' features: CORE is essential.
 */
public enum TestFeature implements Feature {
    CORE, EXPORT, PRINT;

    @Override
    public boolean isEssential() {
        return this == CORE;
    }
}
