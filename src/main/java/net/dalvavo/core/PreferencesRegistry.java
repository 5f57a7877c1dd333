/*
 * Discovers PreferencesProvider implementations lazily through ServiceLoader on first access and
 * sorts them by ascending priority, then by id with null ids first. From that list it derives two
 * cached maps: provider id to group, taken from each provider's "ui.sysprop.group" property, and a
 * merged property map. Every public entry point is static and synchronized on the class, and each
 * calls ensureLoaded first. Removing a provider clears both caches, so the next read recomputes
 * them.
 */
package net.dalvavo.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;

public class PreferencesRegistry {

	private static final PreferencesRegistry INSTANCE = new PreferencesRegistry();

	/**
	 * Example: priorities 5 and 0 sort as 0 then 5; at equal priority, id "a" sorts before "b".
	 */
	private static final Comparator<PreferencesProvider> PROVIDER_ORDER = Comparator.comparingInt(PreferencesProvider::getPriority).thenComparing(PreferencesProvider::getId, Comparator.nullsFirst(Comparator.naturalOrder()));

	private List<PreferencesProvider> providers;

	private Map<String,String> groups;

	private Map<String,String> properties;

	private PreferencesRegistry() {
	}

	public static synchronized Map<String,String> getGroups() {
		INSTANCE.ensureLoaded();
		if (null == INSTANCE.groups) {
			INSTANCE.groups = INSTANCE.computeGroups();
		}
		return INSTANCE.groups;
	}

	public static synchronized Map<String,String> getProperties() {
		INSTANCE.ensureLoaded();
		if (null == INSTANCE.properties) {
			INSTANCE.properties = INSTANCE.computeProperties();
		}
		return INSTANCE.properties;
	}

	public static synchronized void removeProvider(String id) {
		INSTANCE.ensureLoaded();
		INSTANCE.removeProviderById(id);
	}

	public static synchronized List<PreferencesProvider> getProviders() {
		INSTANCE.ensureLoaded();
		// This is a read-only view over the live list, so a later removeProvider shows through it.
		return Collections.unmodifiableList(INSTANCE.providers);
	}

	private void ensureLoaded() {
		if (null == this.providers) {
			this.providers = this.loadProviders();
			// Clears any maps that were derived from an earlier provider list.
			this.invalidateCache();
		}
	}

	private void invalidateCache() {
		this.groups = null;
		this.properties = null;
	}

	private List<PreferencesProvider> loadProviders() {
		List<PreferencesProvider> list = new ArrayList<>();
		ServiceLoader<PreferencesProvider> loader = ServiceLoader.load(PreferencesProvider.class);
		for (PreferencesProvider p : loader) {
			list.add(p);
		}
		list.sort(PROVIDER_ORDER);
		return list;
	}

	private Map<String,String> computeGroups() {
		Map<String,String> map = new LinkedHashMap<>();
		for (PreferencesProvider p : this.providers) {
			// Providers without a group key are left out, and getProperties is asked again on each
			// recomputation.
			String g = p.getProperties().get("ui.sysprop.group");
			if (null != g) {
				map.put(p.getId(), g);
			}
		}
		// An empty result becomes the shared immutable empty map.
		return map.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(map);
	}

	private Map<String,String> computeProperties() {
		Map<String,String> map = new HashMap<>();
		for (PreferencesProvider p : this.providers) {
			// Merged in sorted order, so for a duplicate key the later, higher-priority provider's
			// value wins.
			map.putAll(p.getProperties());
		}
		// the group key is reported separately by getGroups()
		map.remove("ui.sysprop.group");
		return map.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(map);
	}

	private void removeProviderById(String id) {
		for (PreferencesProvider p : this.providers) {
			if (Objects.equals(id, p.getId())) {
				// Returning right after the removal keeps the for-each loop from continuing over a
				// modified list. Only the first match is removed, and an unknown id changes
				// nothing.
				this.providers.remove(p);
				invalidateCache();
				return;
			}
		}
	}
}
