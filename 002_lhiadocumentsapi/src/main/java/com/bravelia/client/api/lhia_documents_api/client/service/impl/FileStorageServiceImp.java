/*
 * Uploads a file to a remote file server through the shared RestTemplate in two HTTP calls.
 * uploadFile first asks getAccessToken for a bearer token from the configured Keycloak endpoint,
 * then posts the file as base64 inside a JSON payload to the save URL and returns the path found
 * in the response. A new token is requested for every upload. getAccessToken signals failure by
 * returning null, which uploadFile turns into a RuntimeException.
 */
package com.bravelia.client.api.lhia_documents_api.client.service.impl;

import com.bravelia.client.api.lhia_documents_api.client.service.FileStorageService;

import java.util.Base64;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
@RequiredArgsConstructor
public class FileStorageServiceImp implements FileStorageService {

    private final RestTemplate restTemplate;

    @Value("${lhia.file.save.url}")
    private String saveUrl;

        /**
         * Token endpoint; the username, password, client id and grant type below are sent to it as
         * form fields.
         */
        @Value("${security.keycloak.auth-url}")
        private String keycloakUrl;

        @Value("${security.keycloak.username}")
        private String username;

        @Value("${security.keycloak.password}")
        private String password;

        @Value("${security.keycloak.client-id}")
        private String clientId;

        @Value("${security.keycloak.grant-type}")
        private String grantType;

        /**
         * The trailing colon makes the property optional; when it is unset or blank, client_secret
         * is left out of the token request.
         */
        @Value("${security.keycloak.client-secret:}")
        private String clientSecret;

    /**
     * Obtiene el Bearer token de Keycloak usando las credenciales configuradas.
     * Retorna null si no se pudo obtener el token.
     */
    private String getAccessToken() {
        try {
            log.info("Solicitando token Keycloak a: {}", keycloakUrl);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
            body.add("username", username);
            body.add("password", password);
            body.add("client_id", clientId);
            body.add("grant_type", grantType);
            if (clientSecret != null && !clientSecret.isBlank()) {
                body.add("client_secret", clientSecret);
            }

            HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(body, headers);
            ResponseEntity<Map> response = restTemplate.postForEntity(keycloakUrl, request, Map.class);

            // Only an exact 200 with a body yields a token, read from access_token; a body without
            // that key also gives null.
            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> responseBody = response.getBody();
                String token = (String) responseBody.get("access_token");
                log.info("Token obtenido con éxito de Keycloak");
                return token;
            }
        } catch (Exception e) {
            // Any failure, including an HTTP error thrown by RestTemplate, is logged and ends in
            // the null return below instead of propagating.
            log.error("Error al obtener token de Keycloak para subida de archivos: {}", e.getMessage());
        }
        return null;
    }

    @Override
    public String uploadFile(byte[] fileBytes, String originalFilename, String contentType) {
        try {
            // 1. Obtener Bearer token de Keycloak
            String token = getAccessToken();
            // A null or blank token stops the upload before any file data is sent.
            if (token == null || token.isBlank()) {
                throw new RuntimeException("No se pudo obtener token de Keycloak. El archivo no fue subido.");
            }

            // fileBytes must not be null, since its length is read here; the resulting
            // NullPointerException passes through the RuntimeException catch unchanged.
            log.info("Subiendo archivo '{}' ({} bytes) a LHIA files server...", originalFilename, fileBytes.length);

            // 2. Codificar el archivo en base64
            String base64Content = Base64.getEncoder().encodeToString(fileBytes);

            // 3. Construir el payload esperado por LHIA-files-service
            String fileId = (originalFilename != null && !originalFilename.isBlank())
                    ? originalFilename.replaceAll("[^a-zA-Z0-9._-]", "_")
                    : "doc_" + System.currentTimeMillis() + ".pdf";

            // The id above replaces every character other than letters, digits, dot, underscore
            // and hyphen with an underscore, e.g. "Informe 2024 (v2).pdf" becomes
            // "Informe_2024__v2_.pdf"; a null or blank name becomes doc_<current millis>.pdf.
            String resolvedContentType = contentType;
            // Only a missing or generic octet-stream type is re-derived: a name ending in .pdf, in
            // any letter case, gives application/pdf and anything else stays octet-stream. Any
            // other supplied type is kept.
            if (resolvedContentType == null || resolvedContentType.equals("application/octet-stream")) {
                if (originalFilename != null && originalFilename.toLowerCase().endsWith(".pdf")) {
                    resolvedContentType = "application/pdf";
                } else {
                    resolvedContentType = "application/octet-stream";
                }
            }

            // Map.of rejects null values, and every value is non-null by this point; the folder is
            // fixed, so every upload goes to documentos_conocimiento.
            Map<String, Object> payload = Map.of(
                    "base64", base64Content,
                    "contentType", resolvedContentType,
                    "folder", "documentos_conocimiento",
                    "id", fileId
            );

            // 4. Headers con Bearer token + Content-Type JSON
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setBearerAuth(token);

            HttpEntity<Map<String, Object>> request = new HttpEntity<>(payload, headers);

            // 5. Hacer POST al servidor de archivos
            ResponseEntity<Map> response = restTemplate.postForEntity(saveUrl, request, Map.class);

            // The result is read from body.payload.path. A 200 without a payload object, or any
            // status other than 200, falls through to the exception below; a payload lacking path
            // returns null.
            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                Map<?, ?> body = response.getBody();
                Map<?, ?> payloadRes = (Map<?, ?>) body.get("payload");
                if (payloadRes != null) {
                    String pathUrl = (String) payloadRes.get("path");
                    log.info("Archivo subido con éxito, url retornada: {}", pathUrl);
                    return pathUrl;
                }
            }

            throw new RuntimeException("El servidor de archivos no retornó una URL válida.");
        } catch (RuntimeException e) {
            // Runtime exceptions, including those thrown above and HTTP errors from RestTemplate,
            // pass through unwrapped; only checked exceptions are wrapped with their cause.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Error al subir el archivo al storage: " + e.getMessage(), e);
        }
    }
}
