/*
 * Wraps the Equinox NLS loader behind one static call that message classes use to fill their
 * String fields.
 */
package app.license;

import org.eclipse.osgi.util.NLS;

/**
 * Fills the message fields of NLS message classes.
 */
public final class NlsInitializer {
    private NlsInitializer() {
    }

    /**
     * Sets each public static String field of the class to the value of the key of the same name in
     * the bundle, a properties file on the class's class path.
     * 
     * @param bundleName
     *            the bundle's base name, for example "net.dalvavo.core.product.messages"
     * @param clazz
     *            the message class
     * @param pluginId
     *            the plug-in that the messages belong to
     */
    public static void initializeMessages(String bundleName, Class<?> clazz, String pluginId) {
        // NLS loads the properties file with the class's loader for the current locale and assigns
        // each value to the static field whose name matches its key.
        NLS.initializeMessages(bundleName, clazz);
    }
}
