/*
 * Getter-only view of a folder's id, name and description.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.interfaces;

public interface FolderSummary {
    Long getId();

    String getName();

    String getDescription();
}
