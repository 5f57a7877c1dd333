/*
 * Marks a licensable feature; it is not essential unless an implementation overrides isEssential.
 */
package net.dalvavo.core.product;

public interface Feature {
	default boolean isEssential() {
		return false;
	}
}
