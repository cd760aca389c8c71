/*
 * Turns a DataIntegrityViolationException into a Spanish message for the user. resolve reads the
 * most specific cause's text, pulls out the constraint name and the duplicated value with two
 * regexes, and picks a message by constraint. Either part may be missing, and each case then falls
 * back to a text without that piece.
 */
package com.bravelia.client.api.lhia_documents_api.common.exceptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

@Component
public class DuplicateKeyMessageResolver {

    private static final String QUESTION_CONSTRAINT = "uk_question_text";
    private static final String DOCUMENT_CONSTRAINT  = "uk_document_name";

    /**
     * Captures the quoted name after the word constraint; for ...unique constraint
     * "uk_document_name"... it yields uk_document_name.
     */
    private static final Pattern CONSTRAINT_PATTERN =
            Pattern.compile("constraint \"([^\"]+)\"");
    /**
     * Captures the value inside the second parentheses; for Key (name)=(informe) already exists it
     * yields informe. The capture ends at the first ')'.
     */
    private static final Pattern VALUE_PATTERN =
            Pattern.compile("Key \\([^)]*\\)=\\(([^)]*)\\)");

    /**
     * For a detail naming uk_document_name with Key (name)=(informe), the result is: El nombre del
     * documento “informe” ya está en uso.
     */
    public String resolve(DataIntegrityViolationException ex) {
        String detail = ex.getMostSpecificCause().getMessage();
        String constraint = extractConstraintName(detail);
        String duplicatedValue = extractDuplicatedValue(detail);
        return buildUserMessage(constraint, duplicatedValue);
    }

    private String extractConstraintName(String detail) {
        Matcher matcher = CONSTRAINT_PATTERN.matcher(detail);
        return matcher.find() ? matcher.group(1) : null;
    }

    private String extractDuplicatedValue(String detail) {
        Matcher matcher = VALUE_PATTERN.matcher(detail);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The constant goes first in each equals, so a null constraint never matches and the code
     * falls through to the generic texts below.
     */
    private String buildUserMessage(String constraint, String duplicatedValue) {
        if (QUESTION_CONSTRAINT.equals(constraint)) {
            return duplicatedValue != null
                    ? String.format("La pregunta “%s” ya existe en el sistema.", duplicatedValue)
                    : "Ya existe esa pregunta en el sistema.";
        }
        if (DOCUMENT_CONSTRAINT.equals(constraint)) {
            return duplicatedValue != null
                    ? String.format("El nombre del documento “%s” ya está en uso.", duplicatedValue)
                    : "El nombre del documento ya está en uso.";
        }
        return duplicatedValue != null
                ? String.format("El valor “%s” ya existe en el sistema.", duplicatedValue)
                : "Ya existe un registro duplicado.";
    }
}
