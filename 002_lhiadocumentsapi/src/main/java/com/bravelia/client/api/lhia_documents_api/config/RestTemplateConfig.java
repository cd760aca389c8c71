package com.bravelia.client.api.lhia_documents_api.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfig {

    /**
     * One shared client with default settings, used by EmbeddingClient and FileStorageServiceImp.
     */
    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
