/*
 * Spring service implementing EmbeddingService: it normalizes the input text, then asks
 * EmbeddingClient for the embedding and returns that list as is.
 */
package com.bravelia.client.api.lhia_documents_api.client.service.impl;

import com.bravelia.client.api.lhia_documents_api.client.apis.EmbeddingClient;
import com.bravelia.client.api.lhia_documents_api.client.service.EmbeddingService;
import com.bravelia.client.api.lhia_documents_api.client.util.EmbeddingUtil;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class EmbeddingServiceImpl implements EmbeddingService {

  private final EmbeddingClient embeddingClient;

  /**
   * Only constructor, so Spring injects the EmbeddingClient bean through it.
   */
  public EmbeddingServiceImpl(
      EmbeddingClient embeddingClient) {
    this.embeddingClient = embeddingClient;
  }

  @Override
  public List<Float> generateEmbedding(String text) {
    // Normaliza el texto con EmbeddingUtil.normalize() antes de pedir el embedding
    String textFormatted = EmbeddingUtil.normalize(text);
    // Exceptions from the client are not caught here, so they reach the caller unchanged.
    return embeddingClient.getEmbeddingLhia(textFormatted);
  }
}
