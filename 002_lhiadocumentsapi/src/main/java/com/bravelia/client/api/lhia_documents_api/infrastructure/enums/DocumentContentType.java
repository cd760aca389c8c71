/*
 * Four kinds of document content, including FAQ and definition.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.enums;

public enum DocumentContentType {
    FAQ, PARAGRAPH, DEFINITION, INSTRUCTION
}
