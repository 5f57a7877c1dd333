/*
 * Resolves a class's code source through its protection domain, so callers can find files beside
 * the jar or classes folder, as ActivationTest does with a native library.
 */
package app.license;

import java.net.URL;
import java.security.CodeSource;

/**
 * Finds where classes were loaded from.
 */
public final class ClassLocator {
    private ClassLocator() {
    }

    /**
     * Returns the URL of the jar or folder that the class was loaded from, or null where it has no
     * code source.
     */
    public static URL getLocation(Class<?> clazz) {
        CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
        return codeSource != null ? codeSource.getLocation() : null;
    }
}
