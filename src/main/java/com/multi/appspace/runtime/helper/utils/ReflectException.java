package com.multi.appspace.runtime.helper.utils;

/**
 * Unchecked wrapper for a failed reflective access made through {@link ReflectHelper}.
 */
public class ReflectException extends RuntimeException {

    public ReflectException(Throwable cause) {
        super(cause);
    }
}
