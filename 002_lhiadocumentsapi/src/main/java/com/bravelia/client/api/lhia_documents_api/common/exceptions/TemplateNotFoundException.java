package com.bravelia.client.api.lhia_documents_api.common.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The id is kept so a handler can report which template was missing. As a CustomException it is
 * answered with 404 by GlobalExceptionHandler.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class TemplateNotFoundException extends CustomException {

    private static final long serialVersionUID = -8109731916546831550L;
    private final String id;

    public TemplateNotFoundException(String id) {
        super(HttpStatus.NOT_FOUND, "Template with ID " + id + " not found");
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
