/*
 * Declares the example's features; only VIEW overrides isEssential, where it answers true.
 */
package example;

import net.dalvavo.core.product.Feature;

/**
 * The example's features: VIEW is essential, so it is always granted.
 */
public enum ExampleFeature implements Feature {
    VIEW {
        @Override
        public boolean isEssential() {
            return true;
        }
    },
    EXPORT
}
