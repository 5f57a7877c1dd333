/*
 * Checks PreferencesRegistry against providers found through ServiceLoader. The expected order is
 * by priority, then by id, with a null id first. Properties are merged so that a provider later in
 * that order overrides earlier ones, and a ui.sysprop.group property is reported as a group under
 * the provider's id rather than as an ordinary property. Removing a provider by id is expected to
 * recompute the merge.
 */
package net.dalvavo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PreferencesRegistryTest {
    /**
     * Providers found through ServiceLoader (META-INF/services in the test resources).
     */
    public static class Provider implements PreferencesProvider {
        private final String id;
        private final int priority;
        private final Map<String, String> properties = new HashMap<>();

        /**
         * Takes keys and values alternately; an odd count throws ArrayIndexOutOfBoundsException
         * when the last key has no value.
         */
        Provider(String id, int priority, String... keysAndValues) {
            this.id = id;
            this.priority = priority;
            for (int i = 0; i < keysAndValues.length; i += 2) {
                properties.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getLabel() {
            return id;
        }

        @Override
        public Map<String, String> getProperties() {
            return properties;
        }

        @Override
        public int getPriority() {
            return priority;
        }
    }

    /**
     * Each subclass has a public no-argument constructor because ServiceLoader creates providers
     * that way; the base constructor is package-private.
     */
    public static class Late extends Provider {
        public Late() {
            super("late", 5, "color", "red");
        }
    }

    public static class Beta extends Provider {
        public Beta() {
            super("beta", 0, "color", "green", "ui.sysprop.group", "Display");
        }
    }

    public static class Alpha extends Provider {
        public Alpha() {
            super("alpha", 0, "color", "blue", "size", "10");
        }
    }

    public static class Unnamed extends Provider {
        public Unnamed() {
            super(null, 0);
        }
    }

    @Test
    void providersAreOrderedAndTheLaterProviderWins() {
        // Unnamed, alpha and beta share priority 0 and are ordered null first, then by id, while
        // late, at priority 5, comes last.
        assertEquals(Arrays.asList(null, "alpha", "beta", "late"),
                PreferencesRegistry.getProviders().stream().map(PreferencesProvider::getId).collect(Collectors.toList()));
        // Beta's ui.sysprop.group value appears only here, keyed by beta's id, and is kept out of
        // the merged properties.
        assertEquals(Map.of("beta", "Display"), PreferencesRegistry.getGroups());
        // Color is blue from alpha, then green from beta, then red from late, which comes last, so
        // red wins; size comes only from alpha.
        assertEquals(Map.of("color", "red", "size", "10"), PreferencesRegistry.getProperties());

        // With late gone, beta is the last provider that sets color, so green wins while size
        // stays from alpha.
        PreferencesRegistry.removeProvider("late");
        assertEquals(Map.of("color", "green", "size", "10"), PreferencesRegistry.getProperties());
    }
}
