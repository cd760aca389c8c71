package com.bravelia.client.api.lhia_documents_api.config.properties;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from openai.* keys such as openai.url-embeddings; unset keys stay null (false for the mock
 * flag).
 */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "openai")
public class OpenAIProperties {
    private String apiKey;
    private String urlEmbeddings;
    private String modelEmbeddings;
    private boolean useMockEmbeddings;

}
