/*
 * Describes a license for one Product: its type, constraints, holder, version, and validity and
 * support periods. The floating, roaming and provisional flags default to false. Features come
 * from the product, so getFeatures returns an empty set and hasFeature returns false when
 * getProduct returns null.
 */
package net.dalvavo.core.product;

import java.time.temporal.Temporal;
import java.util.Collections;
import java.util.Set;

public interface License {
	enum Type {
		PRODUCTION,
		EVALUATION
	}
	
	enum Constraint {
		FACULTY,
	}
	
	Product getProduct();
	Type getType();
	Set<Constraint> getConstraints();
	default boolean isFloating() {
		return false;
	}
	default boolean isRoaming() {
		return false;
	}
	default boolean isProvisional() {
		return false;
	}

	String getIdentifier();
	String getVersion();
	String getUserName();
	String getOrganizationName();
	Temporal getValidFrom();
	Temporal getValidThrough();
	Temporal getSupportFrom();
	Temporal getSupportThrough();
	
	default Set<Feature> getFeatures() {
		Product product = getProduct();
		return (null != product) ? product.getFeatures() : Collections.emptySet();
	}

	default boolean hasFeature(Feature feature) {
		Product product = getProduct();
		return null != product && product.getFeatures().contains(feature);
	}
}
