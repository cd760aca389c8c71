/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package com.bravelia.client.api.lhia_ja_api.common.exceptions;

public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(String message) {
        super(message);
    }
}
