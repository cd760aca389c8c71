/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.bravelia.client.api.lhia_ja_api.common.exceptions;

public class PdfConversionException extends RuntimeException {

    public PdfConversionException(String message) {
        super(message);
    }
}
