package com.tmd.sdk.core.model;

/**
 * Thrown when a classifier file cannot be read as a model.
 */
public class ModelFormatException extends Exception {

    public ModelFormatException(String message) {
        super(message);
    }

    public ModelFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
