/*
 * Base provider with a fixed priority of 0 that also requires a ResourceBundle.
 */
package net.dalvavo.core;

import java.util.ResourceBundle;

public abstract class PreferencesBase implements PreferencesProvider {
	@Override
	public int getPriority() {
		return 0;
	}
	public abstract ResourceBundle getResourceBundle();
}
