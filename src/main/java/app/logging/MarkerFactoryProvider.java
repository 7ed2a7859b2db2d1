/*
 * Supplies an SLF4J marker factory together with the name of its class.
 */
package app.logging;

import org.slf4j.IMarkerFactory;

public interface MarkerFactoryProvider {
    IMarkerFactory getMarkerFactory();

    String getMarkerFactoryClassName();
}
