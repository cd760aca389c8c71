/*
 * Not-found exception that keeps the missing template ID, readable through getId, and builds its
 * message from that ID. As a ResourceNotFoundException subclass it is answered as 404 by the
 * global handler.
 */
package com.bravelia.client.api.lhia_ja_api.common.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class TemplateNotFoundException extends ResourceNotFoundException {

    private static final long serialVersionUID = -8109731916546831550L;
    private final String id;

    public TemplateNotFoundException(String id) {
        super("Template with ID " + id + " not found");
        this.id = id;
    }

    public String getId() {
        return this.id;
    }
}
