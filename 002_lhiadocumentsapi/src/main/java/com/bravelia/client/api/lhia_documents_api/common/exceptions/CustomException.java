package com.bravelia.client.api.lhia_documents_api.common.exceptions;

import org.springframework.http.HttpStatus;

/**
 * Unchecked, with the HTTP status that GlobalExceptionHandler answers it with.
 */
public class CustomException extends RuntimeException {

    private final HttpStatus httpStatus;

    public CustomException(HttpStatus httpStatus, String message) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
