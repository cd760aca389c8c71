/*
 * Unchecked exception carrying only a message; the global handler maps it and its subclasses to
 * 404.
 */
package com.bravelia.client.api.lhia_ja_api.common.exceptions;

public class ResourceNotFoundException extends RuntimeException {

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
