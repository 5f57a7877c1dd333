/*
 * Contract for a preferences source that PreferencesRegistry discovers, sorts and merges.
 */
package net.dalvavo.core;

import java.util.Map;

public interface PreferencesProvider {
	String getId();
	String getLabel();
	Map<String,String> getProperties();
	int getPriority();
}
