/*
 * Getter-only view of one content item: its id, text, question, answer and DocumentContentType.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.interfaces;

import com.bravelia.client.api.lhia_documents_api.infrastructure.enums.DocumentContentType;

public interface DocumentContentSummary {
    Long getId();

    String getContentText();

    String getAnswer();

    String getQuestion();

    DocumentContentType getContentType();
}
