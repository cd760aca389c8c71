/*
 * Serves semantic search over the Neo4j knowledge store, plus maintenance endpoints for
 * inspecting, clearing and creating its vector index. The question endpoint embeds the question
 * text and asks the Neo4j client for the nearest entries. It then maps each raw result map into a
 * typed VectorDataItem, using lenient helpers that tolerate missing or mistyped keys. Every
 * handler except the index status one turns exceptions into a 500 response carrying the exception
 * message.
 */
package com.bravelia.client.api.lhia_documents_api.api.controller;

import com.bravelia.client.api.lhia_documents_api.api.dto.SearchQuestionRequest;
import com.bravelia.client.api.lhia_documents_api.api.dto.VectorDataItem;
import com.bravelia.client.api.lhia_documents_api.client.apis.Neo4jVectorClient;
import com.bravelia.client.api.lhia_documents_api.client.service.EmbeddingService;
import com.bravelia.client.api.lhia_documents_api.config.ApiResponse;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

// ─── Búsqueda ────────────────────────────────────────────────────────────────

@Slf4j
@RestController
@RequestMapping("/api/v1/search")
@RequiredArgsConstructor
public class SearchController {

    /**
     * Shared by all five handlers.
     */
    private final Neo4jVectorClient neo4jClient;
    private final EmbeddingService embeddingService;

    /**
     * Búsqueda semántica:
     *
     * <pre>
     * POST /api/v1/search/question
     * {
     *   "question": "cómo arancelar una operación",
     *   "entidad": "Entidad Ejemplo",
     *   "userRole": "user",
     *   "topK": 10
     * }
     * </pre>
     *
     * Respuesta: lista de objetos {categoria, item, contenido, url, chunkRef,
     * documentId, score}.
     */
    @PostMapping("/question")
    public ResponseEntity<ApiResponse<List<VectorDataItem>>> search(
            @Valid @RequestBody SearchQuestionRequest req) {
        try {
            log.info("Búsqueda semántica: '{}' entidad={} userRole={}",
                    req.getQuestion(), req.getEntidad(), req.getUserRole());
            // The question is embedded with the same service used at ingest, so the query vector
            // and the stored vectors come from one model.
            List<Float> queryVector = embeddingService.generateEmbedding(req.getQuestion());
            // The user role is passed as the second argument, the slot that
            // DocumentoController.search fills with the optional category.
            List<Map<String, Object>> rawResults = neo4jClient.searchKnowledge(
                    req.getEntidad(),
                    req.getUserRole(),
                    queryVector,
                    req.getTopK());

            // Missing or mistyped keys do not fail the mapping: strings fall back to "", score to
            // 0.0 and documentId to null.
            List<VectorDataItem> results = rawResults.stream()
                    .map(m -> VectorDataItem.builder()
                            .categoria(safeString(m, "categoria"))
                            .item(safeString(m, "item"))
                            .contenido(safeString(m, "contenido"))
                            .url(safeString(m, "url"))
                            .chunkRef(safeString(m, "chunkRef"))
                            .documentId(safeLong(m, "documentId"))
                            .score(safeDouble(m, "score"))
                            .build())
                    .collect(Collectors.toList());

            return ResponseEntity.ok(ApiResponse.ok(results));
        } catch (Exception e) {
            log.error("Error en búsqueda: {}", e.getMessage(), e);
            return ResponseEntity.internalServerError()
                    .body(ApiResponse.error(500, ApiResponse.ResponseCode.ERROR, "Error: " + e.getMessage()));
        }
    }

    /**
     * Estado actual de los índices del grafo Neo4j.
     */
    @GetMapping("/indexes")
    public ResponseEntity<ApiResponse<List<Map<String, Object>>>> getIndexes() {
        // No try block here, so any client exception propagates to Spring's default error
        // handling.
        return ResponseEntity.ok(ApiResponse.ok(neo4jClient.getIndexesStatus()));
    }

    /**
     * Borra todos los datos de Neo4j.
     */
    @PostMapping("/clear")
    public ResponseEntity<ApiResponse<String>> clearNeo4j() {
        try {
            // This removes all data and indexes in the store, including vectors written by ingest;
            // the Postgres detail rows are left untouched.
            neo4jClient.clearAllData();
            return ResponseEntity.ok(ApiResponse.ok("Base de datos Neo4j y sus índices han sido limpiados con éxito."));
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                    .body(ApiResponse.error(500, ApiResponse.ResponseCode.ERROR, "Error al limpiar Neo4j: " + e.getMessage()));
        }
    }

    /**
     * Crea explícitamente el índice vectorial.
     */
    @PostMapping("/create-index")
    public ResponseEntity<ApiResponse<String>> createIndex() {
        try {
            // The dimension is fixed, so the stored vectors, which come from the same
            // EmbeddingService, must have exactly 1536 elements to be indexed.
            neo4jClient.ensureVectorIndex(1536); // dimensión del vector
            return ResponseEntity.ok(ApiResponse.ok("Índice vectorial asegurado con éxito."));
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                    .body(ApiResponse.error(500, ApiResponse.ResponseCode.ERROR, "Error al crear índice: " + e.getMessage()));
        }
    }

    // ─────────────────────────────────────────────────────────────────────────

    private String safeString(java.util.Map<String, Object> map, String key) {
        Object val = map.get(key);
        // Only real String values pass; a numeric value under the key also becomes "" and is not
        // converted.
        return val instanceof String s ? s : "";
    }

    private Double safeDouble(java.util.Map<String, Object> map, String key) {
        Object val = map.get(key);
        // Accepts any Number subtype, such as Integer, Long or Float, and widens it to double.
        return val instanceof Number n ? n.doubleValue() : 0.0;
    }

    private Long safeLong(java.util.Map<String, Object> map, String key) {
        Object val = map.get(key);
        // Unlike score, an absent id stays null instead of 0, so a caller can tell that no id was
        // returned.
        return val instanceof Number n ? n.longValue() : null;
    }
}
