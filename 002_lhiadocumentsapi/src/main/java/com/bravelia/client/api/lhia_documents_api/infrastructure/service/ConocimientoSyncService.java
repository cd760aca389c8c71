/*
 * Fills in missing embeddings for knowledge detail records, then copies every record that has one
 * into a Neo4j vector store, and logs a summary with an estimated cost. Phase one embeds only
 * records whose embedding is null and stores each vector in its list text form. Phase two reloads
 * all records and parses that text back into floats. It sends each vector with its entity,
 * category and item names. Each record's errors are caught and counted, so one bad row never stops
 * a phase.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.service;

import com.bravelia.client.api.lhia_documents_api.client.apis.Neo4jVectorClient;
import com.bravelia.client.api.lhia_documents_api.client.service.EmbeddingService;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TDetalle;
import com.bravelia.client.api.lhia_documents_api.infrastructure.repository.TDetalleRepository;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class ConocimientoSyncService {

    private final TDetalleRepository detalleRepository;
    private final EmbeddingService embeddingService;
    private final Neo4jVectorClient neo4jClient;

    // Precio estimado en USD por millón de tokens de embedding
    private static final double USD_POR_MILLON_TOKENS = 0.02;

    /**
     * The whole run, both phases and the final report, executes inside one Spring transaction.
     */
    @Transactional
    public void sincronizarBaseConocimiento() {
        List<TDetalle> todosLosDetalles = detalleRepository.findAll();
        // Only a null embedding counts as missing; an empty-string embedding is treated as present
        // and is never regenerated.
        List<TDetalle> detallesSinEmbedding = todosLosDetalles.stream()
                .filter(d -> d.getEmbedding() == null)
                .toList();

        int totalEnPostgres = todosLosDetalles.size();
        int procesadosExitosos = 0;
        int erroresEmbedding = 0;
        int erroresNeo4j = 0;
        int migradosNeo4j = 0;
        long totalTokensEstimados = 0;

        log.info("Estado actual en Postgres: {} registros totales, {} sin embedding.",
                totalEnPostgres, detallesSinEmbedding.size());

        // --- FASE 1: POSTGRESQL (Generación de Embeddings) ---
        if (!detallesSinEmbedding.isEmpty()) {
            log.info(">>> FASE 1: Generando embeddings en PostgreSQL...");
            for (TDetalle detalle : detallesSinEmbedding) {
                try {
                    // Concatenación de datos contextuales
                    detalle.getItem().getCategoria().getNombre();
                    String item = detalle.getItem().getNombre();
                    String textoBase = detalle.getContenidoTexto();

                    // The item name is prepended so the vector carries context beyond the raw
                    // content text.
                    String contenidoEnriquecido = String.format(
                            "ITEM: %s | CONTENIDO: %s",
                            item, textoBase
                    );

                    // Estimación de tokens (heurística: 1 token ≈ 4 chars)
                    long tokensEstimadosItem = (contenidoEnriquecido.length() / 4) + 1;
                    // Worked example: a 41-character text gives 41 / 4 = 10 by integer division,
                    // plus 1, so 11 tokens are added to the running total.
                    totalTokensEstimados += tokensEstimadosItem;

                    List<Float> embedding = embeddingService.generateEmbedding(contenidoEnriquecido);

                    if (embedding != null && !embedding.isEmpty()) {
                        // List.toString yields text like "[0.1, 0.2]", the same form that
                        // parseEmbeddingString strips and splits in phase two.
                        detalle.setEmbedding(embedding.toString());
                        detalleRepository.save(detalle);
                        procesadosExitosos++;
                        if (procesadosExitosos % 5 == 0) {
                            log.info(" ... Postgres: {}/{} completados", procesadosExitosos, detallesSinEmbedding.size());
                        }
                    } else {
                        // A null or empty vector counts as an error and leaves the record without
                        // an embedding, so a later run will try it again.
                        erroresEmbedding++;
                    }
                } catch (Exception e) {
                    log.error(" [!] Error en Postgres ID {}: {}", detalle.getId(), e.getMessage());
                    erroresEmbedding++;
                }
            }
            log.info("<<< FASE 1 FINALIZADA. {} embeddings guardados en Postgres.", procesadosExitosos);
        }

        // --- FASE 2: NEO4J (Migración de datos vectoriales) ---
        log.info(">>> FASE 2: Migrando datos de PostgreSQL a Neo4j...");
        try {
            neo4jClient.ensureVectorIndex(1536);
            // Reloading from the repository picks up the vectors saved in phase one and also those
            // stored by earlier runs, so already migrated records are sent again on every run.
            List<TDetalle> paraNeo4j = detalleRepository.findAll().stream()
                    .filter(d -> d.getEmbedding() != null)
                    .toList();

            for (TDetalle detalle : paraNeo4j) {
                try {
                    String entidad = detalle.getItem().getCategoria().getEntidad().getNombre();
                    String categoria = detalle.getItem().getCategoria().getNombre();
                    String item = detalle.getItem().getNombre();
                    String contenido = detalle.getContenidoTexto();
                    List<Float> embeddingList = parseEmbeddingString(detalle.getEmbedding());

                    // ID = ID del detalle de PostgreSQL
                    neo4jClient.saveStandardKnowledge(entidad, categoria, item, contenido, embeddingList, detalle.getId());
                    migradosNeo4j++;

                } catch (Exception e) {
                    log.warn(" [!] Neo4j bloqueado o desconectado para ID {}: {}", detalle.getId(), e.getMessage());
                    erroresNeo4j++;
                }
            }
            log.info("<<< FASE 2 FINALIZADA. {} registros migrados a Neo4j.", migradosNeo4j);
        } catch (Exception e) {
            // A failure in ensureVectorIndex or in the reload skips the whole migration, but the
            // report below still runs.
            log.error(" [!] Error crítico conectando con Neo4j: {}", e.getMessage());
        }

        // --- FASE 3: REPORTE FINAL ---
        double costoTotalUSD = (totalTokensEstimados / 1_000_000.0) * USD_POR_MILLON_TOKENS;

        // The cost is estimated tokens / 1,000,000 × 0.02, so 500,000 tokens report 0.010000 USD;
        // records that already had embeddings add nothing to it.
        log.info("Resumen Final:");
        log.info(" -> Postgres (Embeddings nuevos): {}", procesadosExitosos);
        log.info(" -> Neo4j (Registros migrados): {}", migradosNeo4j);
        log.info(" -> Costo OpenAI: ${}", String.format("%.6f", costoTotalUSD));
    }

    /**
     * Reverses the list text form: "[0.1, 0.2]" loses its brackets and spaces, becomes "0.1,0.2"
     * and parses to [0.1, 0.2]. Null or empty text yields an empty list. Any non-numeric piece
     * throws NumberFormatException, which the caller catches and counts as a Neo4j error.
     */
    private List<Float> parseEmbeddingString(String embeddingStr) {
        if (embeddingStr == null || embeddingStr.isEmpty()) return List.of();
        String clean = embeddingStr.replace("[", "").replace("]", "").replace(" ", "");
        String[] parts = clean.split(",");
        List<Float> result = new ArrayList<>();
        for (String p : parts) result.add(Float.parseFloat(p));
        return result;
    }
}
