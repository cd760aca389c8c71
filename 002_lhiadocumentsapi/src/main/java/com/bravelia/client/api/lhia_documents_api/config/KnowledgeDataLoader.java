/*
 * Synchronizes a bundled JSON knowledge file into PostgreSQL and Neo4j at startup. run walks every
 * entity, category and item in data/knowledge-data.json and hands each item to processItem, which
 * finds or creates the entity and folder rows, then either inserts a new document or repairs an
 * existing one lacking a usable embedding or a Neo4j node. Embeddings come from generateEmbedding,
 * are stored as JSON text on the document and are read back by parseEmbedding on later runs. Four
 * shared counters record which path each item took and are logged when run ends.
 */
package com.bravelia.client.api.lhia_documents_api.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravelia.client.api.lhia_documents_api.client.apis.Neo4jVectorClient;
import com.bravelia.client.api.lhia_documents_api.client.service.EmbeddingService;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TCarpeta;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TDocumento;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TEntidad;
import com.bravelia.client.api.lhia_documents_api.infrastructure.repository.TCarpetaRepository;
import com.bravelia.client.api.lhia_documents_api.infrastructure.repository.TDocumentoRepository;
import com.bravelia.client.api.lhia_documents_api.infrastructure.repository.TEntidadRepository;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
@RequiredArgsConstructor
public class KnowledgeDataLoader implements ApplicationRunner {

    private final TEntidadRepository entidadRepository;
    private final TCarpetaRepository carpetaRepository;
    private final TDocumentoRepository documentoRepository;
    private final EmbeddingService embeddingService;
    private final Neo4jVectorClient neo4jClient;
    private final ObjectMapper objectMapper;

    /**
     * One item can add to embeddingFix and then to neo4jFix or fullySync, so the counters need not
     * sum to the item count.
     */
    private int newRecords = 0;
    private int embeddingFix = 0;
    private int neo4jFix = 0;
    private int fullySync = 0;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        ClassPathResource resource = new ClassPathResource("data/knowledge-data.json");
        // A missing file is not an error; startup continues with no sync.
        if (!resource.exists()) {
            log.warn("No se encontró data/knowledge-data.json — omitiendo carga inicial.");
            return;
        }

        log.info("Iniciando sincronización de conocimiento desde knowledge-data.json...");
        try (InputStream is = resource.getInputStream()) {
            JsonNode root = objectMapper.readTree(is);

            // Expected shape: an array of {entidad, categorias: [{nombre, items: [{nombre,
            // contenido}]}]}. Only the processItem call is guarded; an exception while reading the
            // file or any node, including an item's fields, ends the whole run.
            for (JsonNode entidadNode : root) {
                String entidadNombre = entidadNode.get("entidad").asText();
                for (JsonNode catNode : entidadNode.get("categorias")) {
                    String catNombre = catNode.get("nombre").asText();
                    for (JsonNode itemNode : catNode.get("items")) {
                        String itemNombre = itemNode.get("nombre").asText();
                        String contenido = itemNode.get("contenido").asText();
                        // Catching per item lets a failing item be logged and skipped while the
                        // remaining items keep syncing.
                        try {
                            processItem(entidadNombre, catNombre, itemNombre, contenido);
                        } catch (Exception e) {
                            log.error("Error procesando {} > {} > {}: {}", entidadNombre, catNombre, itemNombre, e.getMessage());
                        }
                    }
                }
            }
        }

        log.info("Sincronización completada — nuevos: {}, embedding generado: {}, neo4j sincronizado: {}, ya completos: {}",
                newRecords, embeddingFix, neo4jFix, fullySync);
    }

    /**
     * Documents are matched by folder and name, so rerunning with the same file only fills in a
     * missing embedding or Neo4j node.
     */
    @Transactional
    public void processItem(String entidadNombre, String catNombre, String itemNombre, String contenido) {
        TEntidad entidad = resolveEntidad(entidadNombre);
        TCarpeta carpeta = resolveCarpeta(entidad, catNombre);

        Optional<TDocumento> docOpt = documentoRepository.findByCarpetaAndNombre(carpeta, itemNombre);

        if (docOpt.isEmpty()) {
            // No está en PostgreSQL → flujo completo
            insertNew(entidadNombre, catNombre, itemNombre, contenido, carpeta);
            return;
        }

        TDocumento documento = docOpt.get();
        boolean hasEmbedding = documento.getEmbedding() != null && !documento.getEmbedding().isBlank();

        // A stored embedding that cannot be parsed counts as missing too, and is regenerated.
        List<Float> embedding = hasEmbedding ? parseEmbedding(documento.getEmbedding()) : null;
        if (embedding == null) {
            // Está en PostgreSQL pero sin embedding → generar y actualizar
            log.info("Sin embedding, generando: {} > {} > {}", entidadNombre, catNombre, itemNombre);
            // Uses the same text format as insertNew, so a regenerated vector is built from the
            // same kind of input as one made at insertion.
            embedding = generateEmbedding(catNombre, itemNombre, contenido);
            if (embedding == null) {
                log.warn("No se pudo generar embedding para {} > {}, se guardó solo en PostgreSQL", catNombre, itemNombre);
                return;
            }
            try {
                // Only this repair path overwrites the stored contenidoTexto with the file's
                // content; a document that already has a valid embedding keeps its stored text and
                // vector even if the file's content changed.
                documento.setContenidoTexto(contenido);
                documento.setEmbedding(objectMapper.writeValueAsString(embedding));
                documentoRepository.save(documento);
                embeddingFix++;
            } catch (Exception e) {
                log.error("Error serializando embedding: {}", e.getMessage());
                return;
            }
        }

        // Verificar si está en Neo4j; si no, sincronizarlo
        boolean inNeo4j = documento.getId() != null && neo4jClient.existsKnowledge(documento.getId());
        // A document without an id counts as absent from Neo4j without a query. Exceptions from
        // saveKnowledge here are not caught locally; they reach the per-item catch in run and
        // neo4jFix is not incremented.
        if (!inNeo4j) {
            log.info("No está en Neo4j, sincronizando: {} > {} > {}", entidadNombre, catNombre, itemNombre);
            // Neo4j receives the role names stored on the PostgreSQL document.
            List<String> rolesList = new ArrayList<>(documento.getRoles());
            neo4jClient.saveKnowledge(entidadNombre, catNombre, itemNombre, contenido,
                    embedding, rolesList, documento.getId());
            neo4jFix++;
        } else {
            log.debug("Ya sincronizado: {} > {} > {}", entidadNombre, catNombre, itemNombre);
            fullySync++;
        }
    }

    /**
     * Inserts before embedding so the row exists in PostgreSQL even if embedding or Neo4j fails;
     * newRecords counts the insert whatever follows.
     */
    private void insertNew(String entidad, String carpeta, String item, String contenido, TCarpeta carpetaEntity) {
        log.info("Nuevo registro: {} > {} > {}", entidad, carpeta, item);

        TDocumento documento = new TDocumento();
        documento.setCarpeta(carpetaEntity);
        documento.setNombre(item);
        documento.setContenidoTexto(contenido);
        // New documents get these four lowercase role names; roles are not read from the file.
        documento.setRoles(new HashSet<>(List.of("colaborador", "informativo", "admin", "superadmin")));
        // The saved entity is kept because its generated id is needed for the Neo4j node.
        documento = documentoRepository.save(documento);
        newRecords++;
        log.info("Guardado en PostgreSQL: {} > {} > {} (id={})", entidad, carpeta, item, documento.getId());

        List<Float> embedding = generateEmbedding(carpeta, item, contenido);
        if (embedding == null) {
            log.warn("Sin embedding para {} > {}, quedó guardado en PostgreSQL sin vectorizar", carpeta, item);
            return;
        }

        try {
            documento.setEmbedding(objectMapper.writeValueAsString(embedding));
            // Second save stores the embedding JSON on the same row.
            documento = documentoRepository.save(documento);
        } catch (Exception e) {
            log.error("Error serializando embedding para {} > {}: {}", carpeta, item, e.getMessage());
            return;
        }

        if (documento.getId() == null) {
            log.error("No se pudo obtener ID del documento guardado: {} > {}", carpeta, item);
            return;
        }

        // Neo4j failures are only logged here; the row keeps its embedding, so a later run finds
        // it missing from Neo4j and creates the node through processItem.
        try {
            List<String> rolesList = new ArrayList<>(documento.getRoles());
            neo4jClient.saveKnowledge(entidad, carpeta, item, contenido, embedding, rolesList, documento.getId());
        } catch (Exception e) {
            log.error("Error sincronizando con Neo4j {} > {}: {}", carpeta, item, e.getMessage());
        }
    }

    /**
     * For folder "RRHH", item "Vacaciones", content "15 días" the input is "CARPETA: RRHH |
     * DOCUMENTO: Vacaciones | CONTENIDO: 15 días". A null or empty result, or any exception,
     * returns null, which callers treat as leaving the document unvectorized.
     */
    private List<Float> generateEmbedding(String carpeta, String item, String contenido) {
        String texto = String.format("CARPETA: %s | DOCUMENTO: %s | CONTENIDO: %s", carpeta, item, contenido);
        try {
            List<Float> embedding = embeddingService.generateEmbedding(texto);
            if (embedding == null || embedding.isEmpty()) {
                log.error("No se pudo generar embedding para: {} > {}", carpeta, item);
                return null;
            }
            return embedding;
        } catch (Exception e) {
            log.error("Excepción generando embedding para {} > {}: {}", carpeta, item, e.getMessage());
            return null;
        }
    }

    /**
     * Reads the stored JSON array, e.g. "[0.12,-0.5]", back into floats; malformed text returns
     * null so processItem regenerates the embedding.
     */
    private List<Float> parseEmbedding(String raw) {
        try {
            return objectMapper.readValue(raw,
                    new TypeReference<List<Float>>() {
                    });
        } catch (Exception e) {
            log.warn("No se pudo parsear embedding almacenado, se regenerará: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Find-or-create by name; a new entity is saved at once so folders can reference it.
     */
    private TEntidad resolveEntidad(String nombre) {
        return entidadRepository.findByNombre(nombre).orElseGet(() -> {
            TEntidad e = new TEntidad();
            e.setNombre(nombre);
            return entidadRepository.save(e);
        });
    }

    /**
     * Folders are looked up within their entity, so one folder name under two entities gives two
     * rows.
     */
    private TCarpeta resolveCarpeta(TEntidad entidad, String nombre) {
        return carpetaRepository.findByEntidadAndNombre(entidad, nombre).orElseGet(() -> {
            TCarpeta c = new TCarpeta();
            c.setEntidad(entidad);
            c.setNombre(nombre);
            return carpetaRepository.save(c);
        });
    }
}
