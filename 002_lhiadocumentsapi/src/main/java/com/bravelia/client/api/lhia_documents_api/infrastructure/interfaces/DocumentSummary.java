/*
 * Getter-only view pairing an id with a document name.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.interfaces;

public interface DocumentSummary {
    Long getId();

    String getDocumentName();
}
