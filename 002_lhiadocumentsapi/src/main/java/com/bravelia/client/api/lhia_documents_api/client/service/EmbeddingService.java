/*
 * Contract for turning a text into its embedding, a list of floats.
 */
package com.bravelia.client.api.lhia_documents_api.client.service;

import java.util.List;

public interface EmbeddingService {
    List<Float> generateEmbedding(String text);
}
