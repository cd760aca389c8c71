/*
 * Unchecked exception that keeps both a message and the underlying cause.
 */
package com.bravelia.client.api.lhia_ja_api.common.exceptions;

public class ValidationException extends RuntimeException {

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
