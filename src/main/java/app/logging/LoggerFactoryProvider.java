/*
 * Supplies an SLF4J logger factory together with the name of its class.
 */
package app.logging;

import org.slf4j.ILoggerFactory;

public interface LoggerFactoryProvider {
    ILoggerFactory getLoggerFactory();

    String getLoggerFactoryClassName();
}
