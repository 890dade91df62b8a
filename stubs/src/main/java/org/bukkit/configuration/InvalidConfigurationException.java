// Stand-in for the Bukkit API (not the real library): thrown when a configuration text cannot be parsed.
package org.bukkit.configuration;

/**
 * Signals that a configuration file is malformed or does not hold a map at its top level.
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
