/*
 * Flattens the binding errors of a failed @Valid argument into a list of two-entry maps with keys
 * field and message. The controller advice returns this list to the client.
 */
package com.bravelia.client.api.lhia_documents_api.common.exceptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.bind.MethodArgumentNotValidException;

@Component
public class ValidationErrorResolver {

    public List<Map<String, String>> resolve(MethodArgumentNotValidException ex) {
        List<Map<String, String>> details = new ArrayList<>();

        // Field errors go first, each keyed by the rejected property name, so they come before any
        // object-level error.
        ex.getBindingResult()
                .getFieldErrors()
                .forEach(fe -> details.add(Map.of(
                        "field", fe.getField(),
                        "message", fe.getDefaultMessage()
                )));

        // Global errors are not tied to one property, so the object name goes in the field slot. A
        // class-level constraint on an object named documentRequest gives field documentRequest.
        ex.getBindingResult()
                .getGlobalErrors()
                .forEach(ge -> details.add(Map.of(
                        "field", ge.getObjectName(),
                        "message", ge.getDefaultMessage()
                )));

        return details;
    }
}
