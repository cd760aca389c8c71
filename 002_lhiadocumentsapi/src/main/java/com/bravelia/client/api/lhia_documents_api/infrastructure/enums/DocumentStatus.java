/*
 * Six states a document may carry; no transitions are enforced here.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.enums;

public enum DocumentStatus {
    PENDING, UPLOADED, VECTORIZED, FAILED_VECTOR, DISABLED, DELETED
}
