/*
 * Unchecked exception for input that is not a valid image, with a default Spanish message or a
 * custom one.
 */
package com.bravelia.client.api.lhia_ja_api.common.exceptions;

public class InvalidImageException extends RuntimeException {
    public InvalidImageException() {
        super("El archivo proporcionado no es una imagen válida.");
    }

    public InvalidImageException(String message) {
        super(message);
    }
}
