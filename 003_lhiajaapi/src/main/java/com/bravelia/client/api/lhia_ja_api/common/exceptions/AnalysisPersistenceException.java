package com.bravelia.client.api.lhia_ja_api.common.exceptions;

/**
 * Unchecked. GlobalExceptionHandler answers it with 409 ERROR.
 */
public class AnalysisPersistenceException extends RuntimeException {

    public AnalysisPersistenceException(String message) {
        super(message);
    }
}
