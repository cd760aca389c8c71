/*
 * Stores text and its embedding in Neo4j as TDocumento nodes reached through a TEntidad,
 * TIENE_CARPETA, TCarpeta, TIENE_DOCUMENTO path, and searches them through a cosine vector index.
 * At startup init drops and recreates that index with the configured dimension, so the vectors
 * passed to the save methods must have that length. Whole documents are keyed by postgresId
 * (negated for standard ones) and chunks by chunkRef plus documentId. Role updates and deletes
 * match either key with a single id. Each method opens its own session on the configured database.
 */
package com.bravelia.client.api.lhia_documents_api.client.apis;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.neo4j.driver.Driver;
import org.neo4j.driver.Session;
import org.neo4j.driver.SessionConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j

@Service
public class Neo4jVectorClient {

    private final Driver driver;

    @Value("${neo4j.index-name:document_vector_index}")
    private String indexName;

    @Value("${openai.embedding-dimension:1536}")
    private int embeddingDimension;

    @Value("${spring.neo4j.database:neo4j}")
    private String database;

    public Neo4jVectorClient(Driver driver) {
        this.driver = driver;
    }

    /**
     * Runs after field injection. Called from the constructor instead, it would see a null index
     * name and a zero dimension.
     */
    @PostConstruct
    public void init() {
        ensureVectorIndex(embeddingDimension);
    }

    public void ensureVectorIndex(int dimension) {
        log.info("🔍 Asegurando índice '{}' en la base de datos Neo4j: '{}'", indexName, database);
        try (Session session = driver.session(SessionConfig.forDatabase(database))) {
            // Re-creamos el índice para que use 'cosine' y la dimensión indicada
            try {
                // Dropping first makes each startup rebuild the index with the current dimension
                // and cosine function, since IF NOT EXISTS alone would keep an index with older
                // settings. Drop errors are ignored so that creation still runs.
                session.run("DROP INDEX `" + indexName + "` IF EXISTS").consume();
                log.info("🗑️ Índice vectorial anterior '{}' eliminado para recreación.", indexName);
            } catch (Exception e) {
                // Ignorar si no existe
            }

            // Only nodes labelled TDocumento that have an embedding property are indexed, for
            // example with 1536 dimensions by default.
            String createIndexQuery = "CREATE VECTOR INDEX `" + indexName + "` IF NOT EXISTS " +
                    "FOR (n:TDocumento) ON (n.embedding) " +
                    "OPTIONS {indexConfig: {`vector.dimensions`: " + dimension
                    + ", `vector.similarity_function`: 'cosine'}}";

            session.run(createIndexQuery).consume();
            log.info("✅ Índice vectorial '{}' asegurado con dimensión {}.", indexName, dimension);
        } catch (Exception e) {
            log.error("❌ No se pudo crear el índice vectorial '{}': {}", indexName, e.getMessage());
        }
    }

    public void saveKnowledge(String entidad, String carpeta, String documento, String contenido,
            List<Float> embedding, List<String> roles, Long postgresId) {
        try (Session session = driver.session(SessionConfig.forDatabase(database))) {
            // MERGE on the whole folder pattern reuses a folder only if it is already linked to
            // this entity, so the same folder name under two entities gives two TCarpeta nodes.
            // The document is merged by postgresId alone; saving it under another folder adds a
            // second TIENE_DOCUMENTO link and keeps the old one.
            String query = "MERGE (e:TEntidad {nombre: $entidad}) " +
                    "MERGE (e)-[:TIENE_CARPETA]->(c:TCarpeta {nombre: $carpeta}) " +
                    "MERGE (d:TDocumento {postgresId: $postgresId}) " + // MERGE por postgresId como llave primaria
                                                                        // técnica
                    "MERGE (c)-[:TIENE_DOCUMENTO]->(d) " +
                    "SET d.nombre = $documento, " +
                    "d.contenido_texto = $contenido, " +
                    "d.embedding = $embedding, " +
                    "d.roles = $roles, " +
                    "d.updatedAt = datetime()";

            // Map.of throws NullPointerException on any null argument, including roles or
            // postgresId, before the query runs. Nothing here catches it, so it reaches the
            // caller.
            session.run(query, Map.of(
                    "entidad", entidad,
                    "carpeta", carpeta,
                    "documento", documento,
                    "contenido", contenido,
                    "embedding", embedding,
                    "roles", roles,
                    "postgresId", postgresId)).consume();
        }
    }

    // Guarda el documento sin roles. El id es el de t_detalle, que se repite en t_documento:
    // se guarda en negativo para no pisar el nodo del documento con ese id
    public void saveStandardKnowledge(String entidad, String carpeta, String documento, String contenido,
            List<Float> embedding, Long postgresId) {
        // Standard nodes get no roles, and the id is negated, for example 42 is stored as -42. The
        // positive id 42 used by updateKnowledgeRoles, deleteKnowledge or existsKnowledge
        // therefore never reaches these nodes. A null id throws on unboxing.
        saveKnowledge(entidad, carpeta, documento, contenido, embedding, List.of(), -postgresId);
    }

    // 🔍 Actualizar solo roles por postgresId o documentId
    public void updateKnowledgeRoles(Long postgresId, List<String> roles) {
        try (Session session = driver.session(SessionConfig.forDatabase(database))) {
            // One id hits both a whole-document node through postgresId and all of its chunks
            // through documentId.
            String query = "MATCH (d:TDocumento) WHERE d.postgresId = $id OR d.documentId = $id " +
                    "SET d.roles = $roles, d.updatedAt = datetime()";
            session.run(query, Map.of("id", postgresId, "roles", roles)).consume();
            log.info("Roles actualizados en Neo4j para documentId={}", postgresId);
        } catch (Exception e) {
            log.error("Error al actualizar roles en Neo4j: {}", e.getMessage());
            // Rethrows, so callers see the failure, unlike searchKnowledge, which swallows it.
            throw e;
        }
    }

    public List<Map<String, Object>> searchKnowledge(String entidad, String userRole, List<Float> queryVector,
            int topK) {
        // The vector index returns nearest neighbours before the entity and role filters apply, so
        // more are fetched than needed. For example, topK 3 gives max(30, 50) = 50 and topK 10
        // gives 100. Fewer than topK rows can still remain after filtering.
        int internalK = Math.max(topK * 10, 50); // Buscar más registros para asegurar que el rol coincida

        log.info("Búsqueda semántica: entidad={}, userRole={}, topK={}, internalK={}",
                entidad, userRole, topK, internalK);

        try (Session session = driver.session(SessionConfig.forDatabase(database))) {
            // Los roles se comparan con ANY, ignorando espacios y mayúsculas
            String query = "CALL db.index.vector.queryNodes($index, $internalK, $queryVector) " +
                    "YIELD node AS d, score " +
                    "MATCH (c:TCarpeta)-[:TIENE_DOCUMENTO]->(d) " +
                    "MATCH (e:TEntidad)-[:TIENE_CARPETA]->(c) " +
                    "WHERE e.nombre = $entidad AND " +
                    "(  $userRole IS NULL OR $userRole = '' OR " +
                    "   any(r in d.roles WHERE toLower(trim(r)) = toLower(trim($userRole))) " +
                    ") " +
                    "RETURN c.nombre AS categoria, d.nombre AS item, d.contenido_texto AS contenido, " +
                    "d.url AS url, d.chunkRef AS chunkRef, d.documentId AS documentId, score " +
                    "ORDER BY score DESC LIMIT $topK";

            // A null role is sent as an empty string, which the WHERE clause treats as no filter.
            // With a role given, nodes whose roles list is empty, such as standard ones, never
            // match, because any() over an empty list is false. A null entity makes Map.of throw,
            // which the catch turns into an empty list. Nodes saved without chunks return null
            // url, chunkRef and documentId.
            return session.run(query, Map.of(
                    "index", indexName,
                    "topK", topK,
                    "internalK", internalK,
                    "queryVector", queryVector,
                    "entidad", entidad,
                    "userRole", (userRole != null ? userRole : ""))).list(record -> record.asMap());
        } catch (Exception e) {
            log.error("Error en búsqueda semántica: {}", e.getMessage());
            return Collections.emptyList();
        }
    }

    public boolean existsKnowledge(Long postgresId) {
        try (Session session = driver.session(SessionConfig.forDatabase(database))) {
            // Looks only at postgresId, so chunk nodes are never found and standard nodes need the
            // negated id. Any error reads as false.
            String query = "MATCH (d:TDocumento {postgresId: $postgresId}) RETURN count(d) > 0 AS exists";
            return session.run(query, Map.of("postgresId", postgresId)).single().get("exists").asBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    public long countDetalles() {
        try (Session session = driver.session(SessionConfig.forDatabase(database))) {
            // Counts every TDocumento node, whole documents and chunks alike. Errors give 0.
            return session.run("MATCH (d:TDocumento) RETURN count(d) AS total").single().get("total").asLong();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Guarda un chunk de documento en Neo4j con metadatos extendidos.
     */
    public void saveChunk(String entidad, String carpeta, String documento, String contenido,
            List<Float> embedding, List<String> roles, Long documentId, int chunkIndex, String url) {
        // For example, documentId 7 with chunkIndex 2 gives 7_chunk_2. Saving the same chunk again
        // overwrites its properties instead of adding a node.
        String chunkRef = documentId + "_chunk_" + chunkIndex;

        try (Session session = driver.session(SessionConfig.forDatabase(database))) {
            String query = "MERGE (e:TEntidad {nombre: $entidad}) " +
                    "MERGE (e)-[:TIENE_CARPETA]->(c:TCarpeta {nombre: $carpeta}) " +
                    "MERGE (d:TDocumento {chunkRef: $chunkRef}) " +
                    "MERGE (c)-[:TIENE_DOCUMENTO]->(d) " +
                    "SET d.nombre = $documento, " +
                    "d.contenido_texto = $contenido, " +
                    "d.embedding = $embedding, " +
                    "d.roles = $roles, " +
                    "d.documentId = $documentId, " +
                    "d.url = $url, " +
                    "d.updatedAt = datetime()";

            session.run(query, Map.of(
                    "entidad", entidad,
                    "carpeta", carpeta,
                    "documento", documento,
                    "contenido", contenido,
                    "embedding", embedding,
                    "roles", roles,
                    "chunkRef", chunkRef,
                    "documentId", documentId,
                    "url", (url != null ? url : ""))).consume();

        } catch (Exception e) {
            log.error("Error al guardar chunk {}/{} en Neo4j: {}", documentId, chunkIndex, e.getMessage());
            throw e;
        }
    }

    // Eliminar todos los nodos relacionados con un documentId (ID
    // de TBDocumentos)
    public void deleteKnowledge(Long postgresId) {
        try (Session session = driver.session(SessionConfig.forDatabase(database))) {
            // Borramos el documento maestro y todos sus chunks asociados por el ID de la FK
            String query = "MATCH (d:TDocumento) WHERE d.postgresId = $id OR d.documentId = $id DETACH DELETE d";
            session.run(query, Map.of("id", postgresId)).consume();
            log.info("Eliminados nodos Neo4j para documentId={}", postgresId);
        } catch (Exception e) {
            log.error("Error al eliminar de Neo4j: {}", e.getMessage());
            throw e;
        }
    }

    // ⚡ Consultar el estado de los índices (Diagnóstico)
    public List<Map<String, Object>> getIndexesStatus() {
        log.info("🔍 Obteniendo índices de la base de datos Neo4j: '{}'", database);
        try (Session session = driver.session(SessionConfig.forDatabase(database))) {
            // Lists every index in the database with its population progress, for example to see
            // whether the vector index is still being populated.
            return session
                    .run("SHOW INDEXES YIELD name, type, state, populationPercent, failureMessage")
                    .list(r -> r.asMap());
        } catch (Exception e) {
            log.error("Error al obtener índices de Neo4j: {}", e.getMessage());
            return Collections.emptyList();
        }
    }

    // Delete everything
    public void clearAllData() {
        try (Session session = driver.session(SessionConfig.forDatabase(database))) {
            try {
                // The index is dropped and not recreated here, so ensureVectorIndex must run again
                // before vector searches return results.
                session.run("DROP INDEX `" + indexName + "` IF EXISTS").consume();
            } catch (Exception e) {
            }
            // Deletes every node and relationship in the database, not only the ones this class
            // creates. Errors from this step are not caught.
            session.run("MATCH (n) DETACH DELETE n").consume();
            log.info("Base de datos Neo4j limpiada.");
        }
    }
}
