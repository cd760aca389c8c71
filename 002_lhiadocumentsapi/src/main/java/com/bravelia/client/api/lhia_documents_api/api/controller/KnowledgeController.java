/*
 * Exposes a REST API under /api/knowledge that keeps a knowledge base of entities, folders and
 * documents in the relational database and pushes document text as embeddings through a Neo4j
 * client. Every endpoint scoped to an entity first resolves the entity name with getActiveEntidad,
 * so environment and configuration values take precedence over the name the caller sends. Writes
 * follow one path: find or create the entity, then the folder, then the document, save the
 * document to obtain its id, and only then send embeddings keyed by that id to Neo4j; upload and
 * update-by-id remove earlier Neo4j entries for that id first. Roles travel as comma-separated
 * text and are stored per document as a set, and folder-level role views and updates are built
 * from those document sets. Most endpoints catch failures and answer with an ApiResponse error
 * body instead of letting the exception propagate.
 */
package com.bravelia.client.api.lhia_documents_api.api.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravelia.client.api.lhia_documents_api.api.dto.KnowledgeItemDTO;
import com.bravelia.client.api.lhia_documents_api.client.apis.Neo4jVectorClient;
import com.bravelia.client.api.lhia_documents_api.client.service.EmbeddingService;
import com.bravelia.client.api.lhia_documents_api.client.service.FileStorageService;
import com.bravelia.client.api.lhia_documents_api.client.service.PdfTextService;
import com.bravelia.client.api.lhia_documents_api.config.ApiResponse;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TCarpeta;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TDocumento;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TEntidad;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TRol;
import com.bravelia.client.api.lhia_documents_api.infrastructure.repository.TCarpetaRepository;
import com.bravelia.client.api.lhia_documents_api.infrastructure.repository.TDocumentoRepository;
import com.bravelia.client.api.lhia_documents_api.infrastructure.repository.TEntidadRepository;
import com.bravelia.client.api.lhia_documents_api.infrastructure.repository.TRolRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * Controlador para la gestión de la base de conocimiento (PostgreSQL y Neo4j),
 * usando TEntidad, TCarpeta y TDocumento.
 */
@RestController
@RequestMapping("/api/knowledge")
@RequiredArgsConstructor
@Slf4j
public class KnowledgeController {

    private final TEntidadRepository entidadRepository;
    private final TCarpetaRepository carpetaRepository;
    private final TDocumentoRepository documentoRepository;
    private final TRolRepository rolRepository;
    private final EmbeddingService embeddingService;
    private final Neo4jVectorClient neo4jClient;
    private final ObjectMapper objectMapper;
    private final FileStorageService fileStorageService;
    private final PdfTextService pdfTextService;

    /**
     * Configured entity name; it ranks third in getActiveEntidad, below both environment variables
     * and above the name sent in the request.
     */
    @Value("${lhia.client-name}")
    private String clientName;

    // Orden de prioridad: CLIENT_NAME, client_name, lhia.client-name y por último el parámetro recibido
    private String getActiveEntidad(String reqEntidad) {
        // Each candidate is trimmed and upper-cased, so CLIENT_NAME unset and client_name=" demo "
        // yields "DEMO". The request value is used only when both environment variables and the
        // property are null or blank; when all four are, the exception reaches the caller's catch
        // block and becomes a 500.
        String envClient = System.getenv("CLIENT_NAME");
        if (envClient != null && !envClient.isBlank()) {
            return envClient.trim().toUpperCase();
        }
        String envClientLower = System.getenv("client_name");
        if (envClientLower != null && !envClientLower.isBlank()) {
            return envClientLower.trim().toUpperCase();
        }
        if (clientName != null && !clientName.isBlank()) {
            return clientName.trim().toUpperCase();
        }
        if (reqEntidad != null && !reqEntidad.isBlank()) {
            return reqEntidad.trim().toUpperCase();
        }
        throw new IllegalStateException("No se pudo determinar el nombre de la empresa (entidad). Por favor defina la variable de entorno CLIENT_NAME en su archivo .env.");
    }

    /**
     * Lists every document of the resolved entity across all its folders, optionally filtered by
     * role.
     */
    @GetMapping
    public ResponseEntity<ApiResponse<List<KnowledgeItemDTO>>> getKnowledge(
            @RequestParam String entidad,
            @RequestParam(required = false) String userRole) {
        try {
            String activeEntidad = getActiveEntidad(entidad);
            log.info("Obteniendo base de conocimiento para la entidad activa: {} (parámetro recibido: {}) con filtro de rol: {}", activeEntidad, entidad, userRole);

            // An unknown entity is not an error: the caller gets 200 with an empty list.
            Optional<TEntidad> entidadOpt = entidadRepository.findByNombre(activeEntidad);
            if (entidadOpt.isEmpty()) {
                return ResponseEntity.ok(ApiResponse.ok(Collections.emptyList()));
            }

            TEntidad e = entidadOpt.get();
            List<KnowledgeItemDTO> itemsList = new ArrayList<>();
            for (TCarpeta carp : e.getCarpetas()) {
                for (TDocumento doc : carp.getDocumentos()) {
                    // A null or blank userRole disables filtering, and a document with no roles is
                    // visible to every caller; only documents that carry roles are checked against
                    // the caller's list.
                    if (userRole != null && !userRole.isBlank()) {
                        Set<String> docRoles = doc.getRoles();
                        if (docRoles != null && !docRoles.isEmpty()) {
                            boolean hasAccess = false;
                            // Any single match grants access; both sides are trimmed and compared
                            // ignoring case. Example: userRole "admin, Ventas" against document
                            // roles {"VENTAS"}: "admin" fails, " Ventas" trims to "Ventas", equals
                            // "VENTAS" ignoring case, so the document is kept.
                            String[] userRoles = userRole.split(",");
                            for (String ur : userRoles) {
                                for (String ar : docRoles) {
                                    if (ar.trim().equalsIgnoreCase(ur.trim())) {
                                        hasAccess = true;
                                        break;
                                    }
                                }
                                if (hasAccess) break;
                            }
                            // Skips only this document; the loop continues with the rest of the
                            // folder.
                            if (!hasAccess) continue;
                        }
                    }
                    // condicion carries the folder name and page_id the resolved entity; both
                    // mensaje fields get the stored document text and activa is always true, so
                    // the DTO is the same shape saveKnowledge and uploadKnowledgeFile return.
                    itemsList.add(KnowledgeItemDTO.builder()
                            .id(doc.getId())
                            .name(doc.getNombre())
                            .condicion(carp.getNombre())
                            .mensaje_publico(doc.getContenidoTexto())
                            .mensaje(doc.getContenidoTexto())
                            .activa(true)
                            .page_id(activeEntidad)
                            .roles(String.join(",", doc.getRoles()))
                            .url(doc.getUrl())
                            .build());
                }
            }
            return ResponseEntity.ok(ApiResponse.ok(itemsList));
        } catch (Exception ex) {
            log.error("Error al obtener conocimiento: {}", ex.getMessage(), ex);
            return ResponseEntity.internalServerError().body(ApiResponse.error(500, ApiResponse.ResponseCode.ERROR, "Error: " + ex.getMessage()));
        }
    }

    /**
     * Creates or updates one text document from the DTO and stores a single embedding for it in
     * Neo4j; page_id selects the entity, condicion the folder, name the document and
     * mensaje_publico its text.
     */
    @PostMapping("/save")
    @Transactional
    public ResponseEntity<ApiResponse<KnowledgeItemDTO>> saveKnowledge(@RequestBody KnowledgeItemDTO req) {
        try {
            String entidadNombre = getActiveEntidad(req.getPage_id());
            log.info("Guardando conocimiento en neo4j/postgres para la entidad activa: {}, parámetro recibido: {}, documento: {}", entidadNombre, req.getPage_id(), req.getName());

            // Missing entities are created on the fly, so a first save for a new entity also
            // creates it.
            TEntidad entidad = entidadRepository.findByNombre(entidadNombre).orElseGet(() -> {
                TEntidad e = new TEntidad();
                e.setNombre(entidadNombre);
                return entidadRepository.save(e);
            });

            // Turns "a, b,,a" into {"a","b"}: pieces are trimmed, empty pieces dropped and
            // duplicates collapse in the set. A null or blank string gives an empty set, which
            // getKnowledge treats as visible to all.
            Set<String> rolesSet = new HashSet<>();
            if (req.getRoles() != null && !req.getRoles().isBlank()) {
                for (String r : req.getRoles().split(",")) {
                    if (!r.trim().isEmpty()) rolesSet.add(r.trim());
                }
            }

            TDocumento documento;
            // The target folder is resolved or created before either branch, because both the
            // update and the insert path attach the document to it.
            TCarpeta carpeta = carpetaRepository.findByEntidadAndNombre(entidad, req.getCondicion())
                    .orElseGet(() -> {
                        TCarpeta c = new TCarpeta();
                        c.setEntidad(entidad);
                        c.setNombre(req.getCondicion());
                        return carpetaRepository.save(c);
                    });
            // A positive id means update: the document must exist, otherwise the
            // IllegalArgumentException is caught below and the whole transaction is marked for
            // rollback. A null, zero or negative id falls to the upsert-by-name branch.
            if (req.getId() != null && req.getId() > 0) {
                documento = documentoRepository.findById(req.getId())
                        .orElseThrow(() -> new IllegalArgumentException("No se encontró el documento con ID: " + req.getId()));
                // Delete from neo4j before re-embedding
                neo4jClient.deleteKnowledge(documento.getId());
                // Move the document to the requested folder; the shared folder keeps its name
                documento.setCarpeta(carpeta);
                // On update the name is also overwritten, so an id-based save can rename and move
                // a document at the same time.
                documento.setNombre(req.getName());
                documento.setContenidoTexto(req.getMensaje_publico());
                documento.setRoles(rolesSet);
                documento.setUrl(req.getUrl());
            } else {
                // Without an id, a document with the same name in the same folder is reused and
                // overwritten; only a new name creates a new row. This branch does not call
                // deleteKnowledge before the new embedding is saved.
                documento = documentoRepository.findByCarpetaAndNombre(carpeta, req.getName())
                        .orElseGet(() -> {
                            TDocumento d = new TDocumento();
                            d.setCarpeta(carpeta);
                            d.setNombre(req.getName());
                            return d;
                        });
                documento.setContenidoTexto(req.getMensaje_publico());
                documento.setRoles(rolesSet);
                documento.setUrl(req.getUrl());
            }

            // Generate embedding for semantic search
            String textoEmbedding = String.format("CARPETA: %s | DOCUMENTO: %s | CONTENIDO: %s",
                    req.getCondicion(), req.getName(), req.getMensaje_publico());
            // Folder and document names are part of the embedded text. Example: condicion "FAQ",
            // name "Horarios", text "Abrimos a las 9" becomes "CARPETA: FAQ | DOCUMENTO: Horarios
            // | CONTENIDO: Abrimos a las 9".
            List<Float> embedding = embeddingService.generateEmbedding(textoEmbedding);
            if (embedding != null && !embedding.isEmpty()) {
                // The vector is stored as a JSON array string. When the embedding comes back null
                // or empty the column is left as it was, so an updated document keeps its earlier
                // value.
                documento.setEmbedding(objectMapper.writeValueAsString(embedding));
            }

            // Saving before the Neo4j call gives a new document its generated id, which is the key
            // Neo4j entries are linked by and later deleted by.
            documento = documentoRepository.save(documento);

            // Save to neo4j
            if (embedding != null && !embedding.isEmpty()) {
                // Neo4j receives the request's folder name, document name and text together with
                // the roles of the saved document; the Neo4j call happens only when an embedding
                // was produced.
                List<String> rolesList = new ArrayList<>(documento.getRoles());
                neo4jClient.saveKnowledge(
                        entidadNombre,
                        req.getCondicion(),
                        req.getName(),
                        req.getMensaje_publico(),
                        embedding,
                        rolesList,
                        documento.getId());
            }


            // The response reads from the saved entity, so it carries the generated id and the
            // parsed roles joined back with commas.
            KnowledgeItemDTO responseDto = KnowledgeItemDTO.builder()
                    .id(documento.getId())
                    .name(documento.getNombre())
                    .condicion(carpeta.getNombre())
                    .mensaje_publico(documento.getContenidoTexto())
                    .mensaje(documento.getContenidoTexto())
                    .activa(true)
                    .page_id(entidadNombre)
                    .roles(String.join(",", documento.getRoles()))
                    .url(documento.getUrl())
                    .build();

            return ResponseEntity.ok(ApiResponse.ok(responseDto));
        } catch (Exception ex) {
            log.error("Error al guardar conocimiento: {}", ex.getMessage(), ex);
            // The exception is caught here, so it never reaches the @Transactional proxy; marking
            // the current transaction rollback-only is what undoes the entity, folder and document
            // writes made earlier in this call.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseEntity.internalServerError().body(ApiResponse.error(500, ApiResponse.ResponseCode.ERROR, "Error: " + ex.getMessage()));
        }
    }

    /**
     * Deletes one document by id; an id that does not exist still answers true, so repeating the
     * call is harmless.
     */
    @DeleteMapping("/{id}")
    @Transactional
    public ResponseEntity<ApiResponse<Boolean>> deleteKnowledge(@PathVariable Long id) {
        try {
            log.info("Borrando documento de neo4j/postgres, ID: {}", id);
            Optional<TDocumento> docOpt = documentoRepository.findById(id);
            if (docOpt.isEmpty()) {
                return ResponseEntity.ok(ApiResponse.ok(true));
            }
            TDocumento documento = docOpt.get();
            // The folder is read before anything is deleted, so its document collection can be
            // updated below.
            TCarpeta carpeta = documento.getCarpeta();

            // Delete from neo4j first
            neo4jClient.deleteKnowledge(id);

            // Delete from PostgreSQL
            if (carpeta.getDocumentos() != null) {
                // Removes the document from the loaded folder's collection so that, within this
                // transaction, the folder no longer lists the document being deleted.
                carpeta.getDocumentos().remove(documento);
            }
            documentoRepository.delete(documento);

            return ResponseEntity.ok(ApiResponse.ok(true));
        } catch (Exception ex) {
            log.error("Error al eliminar conocimiento: {}", ex.getMessage(), ex);
            return ResponseEntity.internalServerError().body(ApiResponse.error(500, ApiResponse.ResponseCode.ERROR, "Error: " + ex.getMessage()));
        }
    }

    /**
     * Deletes a folder with all its documents; a missing entity or folder also answers true.
     */
    @DeleteMapping("/carpetas")
    @Transactional
    public ResponseEntity<ApiResponse<Boolean>> deleteCarpeta(@RequestParam String entidad, @RequestParam String carpetaNombre) {
        try {
            String activeEntidad = getActiveEntidad(entidad);
            log.info("Eliminando por completo la carpeta: {} para la entidad activa: {}, parámetro recibido: {}", carpetaNombre, activeEntidad, entidad);
            Optional<TEntidad> entidadOpt = entidadRepository.findByNombre(activeEntidad);
            if (entidadOpt.isEmpty()) {
                return ResponseEntity.ok(ApiResponse.ok(true));
            }
            Optional<TCarpeta> carpetaOpt = carpetaRepository.findByEntidadAndNombre(entidadOpt.get(), carpetaNombre);
            if (carpetaOpt.isEmpty()) {
                return ResponseEntity.ok(ApiResponse.ok(true));
            }
            TCarpeta carpeta = carpetaOpt.get();
            // Delete each document from Neo4j before removing from PostgreSQL
            for (TDocumento doc : new ArrayList<>(carpeta.getDocumentos())) {
                neo4jClient.deleteKnowledge(doc.getId());
                documentoRepository.delete(doc);
            }
            carpetaRepository.delete(carpeta);
            return ResponseEntity.ok(ApiResponse.ok(true));
        } catch (Exception ex) {
            log.error("Error al eliminar la carpeta completa: {}", ex.getMessage(), ex);
            return ResponseEntity.internalServerError().body(ApiResponse.error(500, ApiResponse.ResponseCode.ERROR, "Error: " + ex.getMessage()));
        }
    }

    /**
     * Creates an empty folder, creating the entity too when needed; an existing folder with that
     * name is left untouched and the call still answers true.
     */
    @PostMapping("/carpetas")
    @Transactional
    public ResponseEntity<ApiResponse<Boolean>> createCarpeta(@RequestParam String entidad, @RequestParam String carpetaNombre) {
        try {
            String activeEntidad = getActiveEntidad(entidad);
            log.info("Creando carpeta vacía: {} para la entidad activa: {}, parámetro recibido: {}", carpetaNombre, activeEntidad, entidad);
            TEntidad entidadObj = entidadRepository.findByNombre(activeEntidad).orElseGet(() -> {
                TEntidad e = new TEntidad();
                e.setNombre(activeEntidad);
                return entidadRepository.save(e);
            });
            Optional<TCarpeta> carpetaOpt = carpetaRepository.findByEntidadAndNombre(entidadObj, carpetaNombre);
            if (carpetaOpt.isEmpty()) {
                TCarpeta c = new TCarpeta();
                c.setEntidad(entidadObj);
                c.setNombre(carpetaNombre);
                carpetaRepository.save(c);
            }
            return ResponseEntity.ok(ApiResponse.ok(true));
        } catch (Exception ex) {
            log.error("Error al crear carpeta vacía: {}", ex.getMessage(), ex);
            return ResponseEntity.internalServerError().body(ApiResponse.error(500, ApiResponse.ResponseCode.ERROR, "Error: " + ex.getMessage()));
        }
    }

    /**
     * Uploads a file, stores it as one document, and indexes its text in Neo4j as numbered chunks,
     * each with its own embedding.
     */
    @PostMapping(value = "/upload", consumes = {org.springframework.http.MediaType.MULTIPART_FORM_DATA_VALUE })
    @Transactional
    public ResponseEntity<ApiResponse<List<KnowledgeItemDTO>>> uploadKnowledgeFile(
            @RequestParam("file") MultipartFile file,
            @RequestParam("entidad") String entidadNombre,
            @RequestParam("categoria") String categoriaNombre,
            @RequestParam(value = "documentName", required = false) String documentName,
            @RequestParam(value = "roles", required = false) String roles) {
        try {
            // An empty upload is rejected with 400 before any storage or database work.
            if (file.isEmpty()) {
                return ResponseEntity.badRequest().body(ApiResponse.error(400, ApiResponse.ResponseCode.BAD_REQUEST, "El archivo está vacío"));
            }

            String activeEntidad = getActiveEntidad(entidadNombre);
            log.info("Procesando archivo subido: {}, nombre custom: {}, tamaño: {}, para la entidad activa: {}, parámetro recibido: {}, carpeta/categoria: {}, roles: {}", 
                file.getOriginalFilename(), documentName, file.getSize(), activeEntidad, entidadNombre, categoriaNombre, roles);

            // Subir archivo al servidor central para obtener URL pública
            String uploadedFileUrl = "";
            try {
               // Any storage failure is only logged here; the blank URL check below then turns it
               // into a 400, so no document row is written without a file URL.
               uploadedFileUrl = fileStorageService.uploadFile(file.getBytes(), file.getOriginalFilename(), file.getContentType());
               log.info("Archivo subido con éxito al servidor. URL pública: {}", uploadedFileUrl);
            } catch (Exception e) {
                log.error("Error al subir archivo al servidor de archivos central: {}", e.getMessage());
            }

            if (uploadedFileUrl == null || uploadedFileUrl.isBlank()) {
                return ResponseEntity.badRequest().body(ApiResponse.error(400, ApiResponse.ResponseCode.BAD_REQUEST, "No se pudo obtener la URL de subida del archivo"));
            }

            String filename = file.getOriginalFilename();
            // A client that sends no original filename still gets a usable name for the document.
            if (filename == null) filename = "documento_subido";

            TEntidad entidad = entidadRepository.findByNombre(activeEntidad).orElseGet(() -> {
                TEntidad entidadNueva = new TEntidad();
                entidadNueva.setNombre(activeEntidad);
                return entidadRepository.save(entidadNueva);
            });

            TCarpeta carpeta = carpetaRepository.findByEntidadAndNombre(entidad, categoriaNombre)
                    .orElseGet(() -> {
                        TCarpeta c = new TCarpeta();
                        c.setEntidad(entidad);
                        c.setNombre(categoriaNombre);
                        return carpetaRepository.save(c);
                    });
            // Lambdas below need a variable that is never reassigned; this alias serves the
            // document lookup.
            TCarpeta finalCarpeta = carpeta;

            // Same parsing as in saveKnowledge: "a, b,,a" becomes {"a","b"}.
            Set<String> rolesSet = new HashSet<>();
            if (roles != null && !roles.isBlank()) {
                for (String r : roles.split(",")) {
                    if (!r.trim().isEmpty()) rolesSet.add(r.trim());
                }
            }

            String baseDocumentName;
            // An explicit documentName wins after trimming; otherwise the filename loses
            // everything from its last dot, so "informe.v2.pdf" becomes "informe.v2" and a name
            // without a dot stays as it is.
            if (documentName != null && !documentName.isBlank()) {
                baseDocumentName = documentName.trim();
            } else {
                baseDocumentName = filename;
                if (baseDocumentName.contains(".")) {
                    baseDocumentName = baseDocumentName.substring(0, baseDocumentName.lastIndexOf('.'));
                }
            }

            List<KnowledgeItemDTO> responseList = new ArrayList<>();
            String fileUrlToSave = uploadedFileUrl;
            String finalDocName = baseDocumentName;

            // Re-uploading under the same name in the same folder overwrites that document,
            // keeping its id, instead of adding a second one.
            TDocumento finalDocumento = documentoRepository.findByCarpetaAndNombre(finalCarpeta, finalDocName)
                    .orElseGet(() -> {
                        TDocumento d = new TDocumento();
                        d.setCarpeta(finalCarpeta);
                        d.setNombre(finalDocName);
                        return d;
                    });

            // Extraer y limpiar el texto del PDF antes de guardarlo
            String extractedText = "";
            String ct = file.getContentType();
            String origName = file.getOriginalFilename();
            // A file counts as PDF if its content type contains "pdf" or its name ends in ".pdf"
            // in any case. Other files keep an empty text, which clears any earlier content of a
            // reused document and yields no chunks.
            boolean isPdf = (ct != null && ct.contains("pdf")) ||
                            (origName != null && origName.toLowerCase().endsWith(".pdf"));
            if (isPdf) {
                extractedText = pdfTextService.extractAndClean(file.getBytes());
                // The preview is capped at the first 100 characters so long documents do not flood
                // the log.
                log.info("Extracción de texto de '{}': {} caracteres. Preview: [{}]",
                        finalDocName, extractedText.length(),
                        extractedText.length() > 100 ? extractedText.substring(0, 100) : extractedText);
            }
            finalDocumento.setContenidoTexto(extractedText);
            finalDocumento.setRoles(rolesSet);
            finalDocumento.setUrl(fileUrlToSave);
            // The document is saved before any Neo4j work, so its id exists for both the delete
            // and the chunk writes that follow.
            finalDocumento = documentoRepository.save(finalDocumento);

            // Borrar chunks anteriores de este documento en Neo4j (re-upload limpio)
            neo4jClient.deleteKnowledge(finalDocumento.getId());

            // Dividir el texto en chunks y generar embeddings para cada uno
            List<String> chunks = pdfTextService.splitIntoChunks(extractedText, 800, 100);

            // An empty chunk list is only a warning: the document row is kept and the call still
            // succeeds, with nothing stored in Neo4j for it.
            if (chunks.isEmpty()) {
                log.warn("No se pudo extraer texto del archivo '{}'. No se generaron chunks en Neo4j.", finalDocName);
            } else {
                log.info("Archivo '{}' dividido en {} chunks. Generando embeddings...", finalDocName, chunks.size());
                // Every chunk carries the same role list and the document's file URL along with
                // its index.
                List<String> rolesList = new ArrayList<>(finalDocumento.getRoles());

                for (int i = 0; i < chunks.size(); i++) {
                    String chunkContent = chunks.get(i);
                    String textoEmbedding = String.format("CARPETA: %s | DOCUMENTO: %s | CONTENIDO: %s",
                            categoriaNombre, finalDocName, chunkContent);
                    // Each chunk text is prefixed with folder and document names in the same
                    // format saveKnowledge uses; a chunk whose embedding comes back null or empty
                    // is skipped and the loop continues.
                    List<Float> chunkEmbedding = embeddingService.generateEmbedding(textoEmbedding);
                    if (chunkEmbedding != null && !chunkEmbedding.isEmpty()) {
                        neo4jClient.saveChunk(activeEntidad, categoriaNombre, finalDocName,
                                chunkContent, chunkEmbedding, rolesList,
                                finalDocumento.getId(), i, fileUrlToSave);
                    }  
                }

                log.info("{} chunks guardados en Neo4j para '{}'", chunks.size(), finalDocName);
            }

            // The list always holds exactly one item, the uploaded document, in the same DTO shape
            // as the other endpoints.
            responseList.add(KnowledgeItemDTO.builder()
                        .id(finalDocumento.getId())
                        .name(finalDocumento.getNombre())
                        .condicion(carpeta.getNombre())
                        .mensaje_publico(finalDocumento.getContenidoTexto())
                        .mensaje(finalDocumento.getContenidoTexto())
                        .activa(true)
                        .page_id(activeEntidad)
                        .roles(String.join(",", finalDocumento.getRoles()))
                        .url(finalDocumento.getUrl())
                        .build());

            return ResponseEntity.ok(ApiResponse.ok(responseList));
        } catch (Exception ex) {
            log.error("Error al procesar y guardar archivo subido: {}", ex.getMessage(), ex);
            // As in saveKnowledge, the caught exception would not trigger rollback on its own, so
            // the transaction is marked explicitly.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseEntity.internalServerError().body(ApiResponse.error(500, ApiResponse.ResponseCode.ERROR, "Error: " + ex.getMessage()));
        }
    }

    /**
     * Proxy de archivos: descarga el archivo desde la URL indicada, si es la de un documento
     * de la base de conocimiento, y lo sirve al navegador.
     */
    @GetMapping("/file-proxy")
    public ResponseEntity<byte[]> proxyFile(@RequestParam String url) {
        // The URL must match a stored document URL exactly; any other value gets 403 before a
        // request is made.
        if (!documentoRepository.existsByUrl(url)) {
            return ResponseEntity.status(403).build();
        }
        try {
            RestTemplate rt = new RestTemplate();
            // A new RestTemplate is built per call; any failure, including an error status from
            // the remote server, ends in an empty 502.
            ResponseEntity<byte[]> response = rt.getForEntity(url, byte[].class);
            // The upstream content type is passed through; when the remote response has none,
            // application/pdf is assumed.
            String contentType = response.getHeaders().getContentType() != null
                    ? response.getHeaders().getContentType().toString() : "application/pdf";
            // Content-Disposition inline lets the browser display the file instead of downloading
            // it, and the CORS header allows any origin to read the response.
            return ResponseEntity.ok()
                    .header("Content-Type", contentType)
                    .header("Content-Disposition", "inline")
                    .header("Access-Control-Allow-Origin", "*")
                    .body(response.getBody());
        } catch (Exception e) {
            log.error("Error en proxy de archivo: {}", e.getMessage());
            return ResponseEntity.status(502).build();
        }
    }

    /**
     * Summarises the resolved entity's folders: each entry has name, the union of its documents'
     * roles as comma-separated text, and documentCount.
     */
    @GetMapping("/carpetas")
    public ResponseEntity<ApiResponse<List<Map<String, Object>>>> getCarpetas(@RequestParam String entidad) {
        try {
            String activeEntidad = getActiveEntidad(entidad);
            log.info("Obteniendo carpetas para la entidad activa: {}, parámetro recibido: {}", activeEntidad, entidad);
            Optional<TEntidad> entidadOpt = entidadRepository.findByNombre(activeEntidad);
            if (entidadOpt.isEmpty()) {
                return ResponseEntity.ok(ApiResponse.ok(Collections.emptyList()));
            }
            List<TCarpeta> carpetas = carpetaRepository.findByEntidad(entidadOpt.get());
            List<Map<String, Object>> result = new ArrayList<>();
            for (TCarpeta c : carpetas) {
                // Aggregate all roles present across all documents in the folder
                Set<String> allRoles = new HashSet<>();
                for (TDocumento d : c.getDocumentos()) {
                    // A folder whose documents are {"A"} and {"A","B"} reports roles "A,B" in
                    // whichever order the HashSet yields; a folder with no documents reports ""
                    // and a count of 0.
                    allRoles.addAll(d.getRoles());
                }
                Map<String, Object> item = new HashMap<>();
                item.put("name", c.getNombre());
                item.put("roles", String.join(",", allRoles));
                item.put("documentCount", c.getDocumentos().size());
                result.add(item);
            }
            return ResponseEntity.ok(ApiResponse.ok(result));
        } catch (Exception ex) {
            log.error("Error al obtener carpetas: {}", ex.getMessage(), ex);
            return ResponseEntity.internalServerError().body(ApiResponse.error(500, ApiResponse.ResponseCode.ERROR, "Error: " + ex.getMessage()));
        }
    }

    @GetMapping("/roles")
    public ResponseEntity<ApiResponse<List<TRol>>> getRoles() {
        try {
            log.info("Obteniendo todos los roles configurados en la base de datos.");
            // Roles come back ordered by id ascending.
            List<TRol> roles = rolRepository.findAllByOrderByIdAsc();
            return ResponseEntity.ok(ApiResponse.ok(roles));
        } catch (Exception e) {
            log.error("Error al obtener los roles de la base de datos", e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(500, ApiResponse.ResponseCode.ERROR, "Error al obtener los roles: " + e.getMessage()));
        }
    }

    /**
     * Upserts a role by normalised name; a blank or missing name is rejected with 400.
     */
    @PostMapping("/roles")
    public ResponseEntity<ApiResponse<TRol>> saveRol(@RequestBody TRol rol) {
        try {
            log.info("Guardando/actualizando rol: {}", rol.getNombre());
            if (rol.getNombre() == null || rol.getNombre().isBlank()) {
                return ResponseEntity.badRequest().body(ApiResponse.error(400, ApiResponse.ResponseCode.BAD_REQUEST, "El nombre del rol es requerido."));
            }
            // Names are trimmed and upper-cased before lookup, so " ventas " and "VENTAS" resolve
            // to the same role.
            rol.setNombre(rol.getNombre().trim().toUpperCase());
            
            TRol saved = rolRepository.findByNombre(rol.getNombre())
                    .map(existing -> {
                        existing.setDescripcion(rol.getDescripcion());
                        return rolRepository.save(existing);
                    })
                    .orElseGet(() -> rolRepository.save(rol));
                    
            return ResponseEntity.ok(ApiResponse.ok(saved));
        } catch (Exception e) {
            log.error("Error al guardar el rol en la base de datos", e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(500, ApiResponse.ResponseCode.ERROR, "Error al guardar el rol: " + e.getMessage()));
        }
    }

    /**
     * Replaces the roles of every document in a folder with one list, both in the database and in
     * Neo4j.
     */
    @PostMapping("/carpetas/roles")
    @Transactional
    public ResponseEntity<ApiResponse<Boolean>> updateCarpetaRoles(
            @RequestParam String entidad,
            @RequestParam String carpetaNombre,
            @RequestParam String roles) {
        try {
            String activeEntidad = getActiveEntidad(entidad);
            log.info("Actualizando roles de la carpeta: {} para la entidad activa: {}, parámetro recibido: {} a: {}", carpetaNombre, activeEntidad, entidad, roles);

            Optional<TEntidad> entidadOpt = entidadRepository.findByNombre(activeEntidad);
            // Unlike the delete endpoints, a missing entity or folder here is answered with 400.
            if (entidadOpt.isEmpty()) {
                return ResponseEntity.badRequest().body(ApiResponse.error(400, ApiResponse.ResponseCode.BAD_REQUEST, "Entidad no encontrada"));
            }

            Optional<TCarpeta> carpetaOpt = carpetaRepository.findByEntidadAndNombre(entidadOpt.get(), carpetaNombre);
            if (carpetaOpt.isEmpty()) {
                return ResponseEntity.badRequest().body(ApiResponse.error(400, ApiResponse.ResponseCode.BAD_REQUEST, "Carpeta no encontrada"));
            }

            TCarpeta carpeta = carpetaOpt.get();
            Set<String> rolesSet = new HashSet<>();
            // A blank roles value yields an empty set, which clears every document's roles and,
            // per getKnowledge, makes them visible to every caller.
            if (roles != null && !roles.isBlank()) {
                for (String r : roles.split(",")) {
                    if (!r.trim().isEmpty()) rolesSet.add(r.trim());
                }
            }

            // A folder has no roles of its own; its roles are whatever its documents carry, so
            // each document is updated and its Neo4j entries get the same list by document id.
            for (TDocumento doc : carpeta.getDocumentos()) {
                doc.setRoles(rolesSet);
                documentoRepository.save(doc);

                // Update metadata in Neo4j for each document inside the folder
                List<String> rolesList = new ArrayList<>(rolesSet);
                neo4jClient.updateKnowledgeRoles(doc.getId(), rolesList);
            }

            return ResponseEntity.ok(ApiResponse.ok(true));
        } catch (Exception ex) {
            log.error("Error al actualizar roles de carpeta: {}", ex.getMessage(), ex);
            // Marks the transaction for rollback so database role changes are undone when any
            // document update fails.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseEntity.internalServerError().body(ApiResponse.error(500, ApiResponse.ResponseCode.ERROR, "Error: " + ex.getMessage()));
        }
    }
}
