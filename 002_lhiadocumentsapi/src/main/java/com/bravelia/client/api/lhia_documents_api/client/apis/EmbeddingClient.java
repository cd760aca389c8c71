/*
 * Turns a text into an embedding vector. When the mock flag is set it uses a mock generator;
 * otherwise it posts the text to the configured OpenAI-style embeddings URL and reads the first
 * vector from the reply. Every failure path returns an empty list instead of throwing: blank text,
 * a non-OK status, a missing data array or any exception. Callers must therefore check for
 * emptiness before storing or searching with the result.
 */
package com.bravelia.client.api.lhia_documents_api.client.apis;

import com.bravelia.client.api.lhia_documents_api.client.util.EmbeddingUtil;
import com.bravelia.client.api.lhia_documents_api.config.properties.OpenAIProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
@AllArgsConstructor
public class EmbeddingClient {

    private final OpenAIProperties openAIProperties;

    private final RestTemplate restTemplate;

    public List<Float> getEmbeddingLhia(String idEmbeddingsLhia) {
        // The flag is read on each call, and the mock path skips both the blank-text check and the
        // network call.
        if (openAIProperties.isUseMockEmbeddings()) {
            log.info("Using MOCK embeddings");
            return EmbeddingUtil.generateMockEmbeddingFake(idEmbeddingsLhia);
        }

        return generateEmbedding(idEmbeddingsLhia);
    }

    private List<Float> generateEmbedding(String text) {
        try {
            if (text == null || text.isBlank()) {
                log.warn("Texto vacío para generar embedding");
                return Collections.emptyList();
            }

            // Map.of rejects null values, so a null model name throws here and the catch below
            // turns it into an empty list.
            Map<String, Object> request = Map.of(
                    "model", openAIProperties.getModelEmbeddings(),
                    "input", text.trim(),
                    "encoding_format", "float");

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setBearerAuth(openAIProperties.getApiKey());

            // With a raw Map response type, Jackson builds nested JSON as Lists and Maps and
            // decimal numbers as Doubles, which extractEmbedding relies on.
            ResponseEntity<Map> response = restTemplate.exchange(
                    openAIProperties.getUrlEmbeddings(),
                    HttpMethod.POST,
                    new HttpEntity<>(request, headers),
                    Map.class);

            // Only exactly 200 with a body counts as success; any other status is logged and
            // yields an empty list.
            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                return extractEmbedding(response.getBody());
            }

            log.error("Error en API OpenAI: {}", response.getStatusCode());
            return Collections.emptyList();

        } catch (Exception e) {
            log.error("Error generando embedding con OpenAI: {}", e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    private List<Float> extractEmbedding(Map<String, Object> body) {
        try {
            // Expects a body shaped like {data:[{embedding:[...]}]}. Only the first element of
            // data is read, which fits the single input string that is sent.
            List<Map<String, Object>> data = (List<Map<String, Object>>) body.get("data");

            if (data == null || data.isEmpty()) {
                return Collections.emptyList();
            }

            // These casts are unchecked. If an element is not a Double, the ClassCastException
            // surfaces inside the loop and is caught, giving an empty list.
            List<Double> doubles = (List<Double>) data.get(0).get("embedding");

            if (doubles == null)
                return Collections.emptyList();

            // Each value is narrowed to float to fit the List<Float> that the Neo4j client stores,
            // so precision beyond about seven significant digits is lost.
            List<Float> result = new ArrayList<>(doubles.size());
            for (Double v : doubles) {
                result.add(v.floatValue());
            }

            log.debug("Embedding generado. Dimensión: {}", result.size());
            return result;

        } catch (Exception e) {
            log.error("Error extrayendo embedding: {}", e.getMessage(), e);
            return Collections.emptyList();
        }
    }
}
