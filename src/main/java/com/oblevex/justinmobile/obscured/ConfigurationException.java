/*
 * Unchecked exception that carries only a message string.
 */
package com.oblevex.justinmobile.obscured;

public class ConfigurationException extends RuntimeException {
    public ConfigurationException(String msg) {
        super(msg);
    }
}
