/*
 * Exposes the /api/v1/documentos endpoints for ingesting documents and searching them. Ingest
 * resolves an entity, then a category scoped to that entity, then an item scoped to that category,
 * creating each one if it is missing. It then embeds the item name together with the content and
 * stores a detail row holding the text and the vector. Finally it writes the same data to Neo4j,
 * linked by the detail row's id. All of this runs in one transaction, so any failure discards the
 * rows created so far. Search embeds the query and delegates the similarity lookup to the Neo4j
 * client.
 */
package com.bravelia.client.api.lhia_documents_api.api.controller;

import com.bravelia.client.api.lhia_documents_api.api.dto.DocumentoDto;
import com.bravelia.client.api.lhia_documents_api.client.apis.Neo4jVectorClient;
import com.bravelia.client.api.lhia_documents_api.client.service.EmbeddingService;
import com.bravelia.client.api.lhia_documents_api.config.ApiResponse;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TCategoria;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TDetalle;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TEntidad;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TItem;
import com.bravelia.client.api.lhia_documents_api.infrastructure.repository.TCategoriaRepository;
import com.bravelia.client.api.lhia_documents_api.infrastructure.repository.TDetalleRepository;
import com.bravelia.client.api.lhia_documents_api.infrastructure.repository.TEntidadRepository;
import com.bravelia.client.api.lhia_documents_api.infrastructure.repository.TItemRepository;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/v1/documentos")
@RequiredArgsConstructor
public class DocumentoController {

    /**
     * Entity, category, item and detail repositories form a parent-to-child chain, and each lookup
     * takes the parent resolved just before it.
     */
    private final TEntidadRepository entidadRepository;
    private final TCategoriaRepository categoriaRepository;
    private final TItemRepository itemRepository;
    private final TDetalleRepository detalleRepository;
    /**
     * Embeddings produced here feed both the Postgres detail row and the Neo4j write, so both
     * stores hold the same vector.
     */
    private final EmbeddingService embeddingService;
    private final Neo4jVectorClient neo4jClient;

    @PostMapping("/ingest")
    @Transactional
    public ResponseEntity<ApiResponse<String>> ingestDocument(@RequestBody DocumentoDto dto) {
        // Logs only the three names, not the content, which can be long.
        log.info("Ingestando documento: {} - {} - {}", dto.getEntidad(), dto.getCategoria(), dto.getItem());

        try {
            // 1. Obtener o Crear Entidad
            TEntidad entidad = entidadRepository.findByNombre(dto.getEntidad())
                    .orElseGet(() -> {
                        TEntidad e = new TEntidad();
                        e.setNombre(dto.getEntidad());
                        // Saving inside orElseGet makes a first-seen name persist immediately, so
                        // the next step can reference it as a parent.
                        return entidadRepository.save(e);
                    });

            // 2. Obtener o Crear Categoría
            TCategoria categoria = categoriaRepository.findByEntidadAndNombre(entidad, dto.getCategoria())
                    .orElseGet(() -> {
                        TCategoria c = new TCategoria();
                        c.setEntidad(entidad);
                        c.setNombre(dto.getCategoria());
                        // The category is tied to the resolved entity, so the same category name
                        // under two entities produces two separate rows.
                        return categoriaRepository.save(c);
                    });

            // 3. Obtener o Crear Item
            TItem item = itemRepository.findByCategoriaAndNombre(categoria, dto.getItem())
                    .orElseGet(() -> {
                        TItem i = new TItem();
                        i.setCategoria(categoria);
                        i.setNombre(dto.getItem());
                        // The item is likewise scoped to its category; for example, item "Tasas"
                        // under two categories yields two rows.
                        return itemRepository.save(i);
                    });

            // 4. Generar Embedding
            // Enriquecemos el texto del embedding con el nombre del item
            String textoParaEmbedding = String.format("ITEM: %s | CONTENIDO: %s", dto.getItem(), dto.getContenido());
            // The item name is prefixed to the content; item "Tasas" with content "texto" is
            // embedded as "ITEM: Tasas | CONTENIDO: texto".
            List<Float> embedding = embeddingService.generateEmbedding(textoParaEmbedding);

            // A null or empty vector is thrown as an exception, which the catch below turns into a
            // 500 and a rollback of any rows created in steps 1-3.
            if (embedding == null || embedding.isEmpty()) {
                throw new RuntimeException("No se pudo generar el embedding para el contenido.");
            }

            // 5. Guardar en Postgres (Detalle)
            TDetalle detalle = new TDetalle();
            detalle.setItem(item);
            detalle.setContenidoTexto(dto.getContenido());
            // El vector se guarda en Postgres como texto
            detalle.setEmbedding(embedding.toString());
            // The returned instance carries the generated id, which is passed to Neo4j as the
            // reference back to this row.
            detalle = detalleRepository.save(detalle);

            // 6. Guardar en Neo4j (Vectores)
            neo4jClient.saveStandardKnowledge(
                    dto.getEntidad(),
                    dto.getCategoria(),
                    dto.getItem(),
                    dto.getContenido(),
                    embedding,
                    detalle.getId());

            // This point is reached only after the Neo4j write returns, so a failure there also
            // rolls back the Postgres rows.
            return ResponseEntity.ok(ApiResponse.ok("Documento guardado correctamente"));

        } catch (Exception e) {
            log.error("Error al procesar: {}", e.getMessage(), e);
            // The exception is swallowed instead of propagated, so Spring would commit without
            // this explicit rollback-only flag.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseEntity.internalServerError()
                    .body(ApiResponse.error(500, ApiResponse.ResponseCode.ERROR, "Error: " + e.getMessage()));
        }
    }

    /**
     * Here, unlike ingest, a client exception is not caught; an empty or null embedding returns
     * 400 instead. When categoria is omitted, null is passed through; topK defaults to 10.
     */
    @GetMapping("/search")
    public ResponseEntity<ApiResponse<List<Map<String, Object>>>> search(
            @RequestParam String entidad,
            @RequestParam(required = false) String categoria,
            @RequestParam String query,
            @RequestParam(defaultValue = "10") int topK) {

        List<Float> queryVector = embeddingService.generateEmbedding(query);
        if (queryVector == null || queryVector.isEmpty()) {
            return ResponseEntity.badRequest()
                    .body(ApiResponse.error(400, ApiResponse.ResponseCode.ERROR, "No se pudo procesar la consulta"));
        }

        List<Map<String, Object>> results = neo4jClient.searchKnowledge(entidad, categoria, queryVector, topK);
        return ResponseEntity.ok(ApiResponse.ok(results));
    }
}
