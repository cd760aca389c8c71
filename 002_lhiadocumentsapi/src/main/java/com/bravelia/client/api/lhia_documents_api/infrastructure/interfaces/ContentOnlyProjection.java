/*
 * Getter-only view of an id and content text, shaped as a Spring Data interface projection.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.interfaces;

public interface ContentOnlyProjection {
    Long getId();

    String getContentText();
}
