/*
 * Unchecked exception that carries only a caller-given message, no HTTP status.
 */
package com.bravelia.client.api.lhia_documents_api.common.exceptions;

public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(String message) {
        super(message);
    }
}
