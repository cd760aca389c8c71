/*
 * Posts a caller-supplied request body to a configured URL and returns the text at
 * choices[0].message.content, wrapped in an OperationResult. Both methods follow the same steps:
 * log the body, copy it, add the configured model, attach a JSON content type and bearer key, send
 * through the one shared RestTemplate, then check and parse the reply. Failures come back as
 * failure results rather than exceptions. sendMessage logs the error body and includes it in the
 * failure text, while sendMessageV2 reports only the status code.
 */
package com.bravelia.client.api.lhia_ja_api.client.apis;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravelia.client.api.lhia_ja_api.client.models.OperationResult;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
@Slf4j
public class OpenAiClient {

    /**
     * Injected from openai.api.key and sent as the bearer token on every request from either
     * method.
     */
    @Value("${openai.api.key}")
    private String OPENAI_KEY;

    @Value("${openai.url.answer}")
    private String OPENAI_URL;

    @Value("${openai.model.answer}")
    private String OPENAI_MODEL;

    /**
     * Built here with default settings rather than injected, and shared by both methods for every
     * call.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    public OperationResult sendMessage(Map<String, Object> body) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            String json = objectMapper
                    .writerWithDefaultPrettyPrinter()
                    .writeValueAsString(body);
            // Logged before the model is added, so the logged payload never shows the model field.
            log.info("Payload completo:\n{}", json);

            // Writes go to a copy, so the caller's map is left unchanged. The put replaces any
            // "model" key the caller supplied.
            Map<String, Object> requestBody = new HashMap<>(body);
            requestBody.put("model", OPENAI_MODEL);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setBearerAuth(OPENAI_KEY);
            HttpEntity<Map<String, Object>> request = new HttpEntity<>(requestBody, headers);

            log.info("Enviando solicitud a BaseAI.");
            ResponseEntity<String> response =
                    restTemplate.postForEntity(OPENAI_URL, request, String.class);

            log.info("Response status: {}, body:\n{}",
                    response.getStatusCode(),
                    response.getBody());

            String bodyJson = response.getBody();
            // A null body, or one not starting with "{" after trimming (an HTML error page, or a
            // JSON array), becomes a failure instead of a parse error.
            if (bodyJson == null || !bodyJson.trim().startsWith("{")) {
                return OperationResult.failure("Respuesta de BaseAI no es JSON.");
            }

            JsonNode root = objectMapper.readTree(bodyJson);
            // path() never returns null, so a missing step ends in a missing node whose asText()
            // is "" and the call still succeeds with empty content; a JSON null content gives the
            // text "null".
            String content = root.path("choices")
                    .path(0)
                    .path("message")
                    .path("content")
                    .asText();

            return OperationResult.success(content);

        } catch (HttpClientErrorException e) {
            // HttpClientErrorException covers only 4xx replies; 5xx replies fall through to the
            // generic catch below.
            String errorBody = e.getResponseBodyAsString();
            log.error("Error HTTP BaseAI: status={}, body={}",
                    e.getStatusCode(),
                    errorBody);
            return OperationResult.failure(
                    String.format("Error HTTP BaseAI: %s - %s",
                            e.getStatusCode(),
                            errorBody)
            );

        } catch (Exception e) {
            // Reached by 5xx replies, connection errors and JSON parse failures, among others;
            // only the exception message goes into the result.
            log.error("Error inesperado al llamar a BaseAI", e);
            return OperationResult.failure("Error inesperado: "
                    + e.getMessage());
        }
    }

    /**
     * Same request and parsing flow as sendMessage, but with lighter logging and less error
     * detail.
     */
    public OperationResult sendMessageV2(Map<String, Object> body) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            String json = objectMapper
                    .writerWithDefaultPrettyPrinter()
                    .writeValueAsString(body);
            log.info("Payload completo:\n{}", json);

            Map<String, Object> requestBody = new HashMap<>(body);
            requestBody.put("model", OPENAI_MODEL);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setBearerAuth(OPENAI_KEY);
            HttpEntity<Map<String, Object>> request = new HttpEntity<>(requestBody, headers);

            log.info("Enviando solicitud a BaseAI.");
            ResponseEntity<String> response =
                    restTemplate.postForEntity(OPENAI_URL, request, String.class);

            // Logs the ResponseEntity's toString, which includes status, headers and body
            // together.
            log.info("Response => {}", response);

            String bodyJson = response.getBody();
            if (bodyJson == null || !bodyJson.trim().startsWith("{")) {
                return OperationResult.failure("Respuesta de BaseAI no es JSON.");
            }

            JsonNode root = objectMapper.readTree(bodyJson);
            String content = root.path("choices")
                    .path(0)
                    .path("message")
                    .path("content")
                    .asText();

            return OperationResult.success(content);

        } catch (HttpClientErrorException e) {
            // Only the status code is reported here; the error body is neither logged nor
            // returned.
            return OperationResult.failure("Error HTTP BaseAI: " + e.getStatusCode());
        } catch (Exception e) {
            return OperationResult.failure("Error inesperado: " + e.getMessage());
        }
    }
}
