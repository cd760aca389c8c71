/*
 * Keeps the form reference that clashed next to the message, so the code that handles the
 * exception can name that reference.
 */
package com.bravelia.client.api.lhia_ja_api.common.exceptions;

/**
 * Unchecked. GlobalExceptionHandler answers it with 409 DUPLICATE_REFERENCE_FORM.
 */
public class DuplicateReferenceFormException extends RuntimeException {

    private final String referenceForm;

    public DuplicateReferenceFormException(String referenceForm, String message) {
        super(message);
        this.referenceForm = referenceForm;
    }

    public String getReferenceForm() {
        return this.referenceForm;
    }
}
