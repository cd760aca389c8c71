/*
 * Runs the documents service end to end through MockMvc. Before the Spring context is built, a
 * Neo4j server is started inside this JVM on a free port, and its bolt URI is injected as a
 * dynamic property. Spy beans on the Neo4j client, the driver and the file storage service let
 * tests make Neo4j or file storage fail partway through a request and then check that PostgreSQL
 * kept nothing. Calls through the shared RestTemplate are intercepted with MockRestServiceServer.
 * Each test works under its own random entidad so that tests can share both databases. The index
 * test is ordered last because it clears the graph.
 */
package com.bravelia.client.api.lhia_documents_api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bravelia.client.api.lhia_documents_api.client.apis.Neo4jVectorClient;
import com.bravelia.client.api.lhia_documents_api.client.service.EmbeddingService;
import com.bravelia.client.api.lhia_documents_api.client.service.FileStorageService;
import com.bravelia.client.api.lhia_documents_api.config.properties.OpenAIProperties;
import com.bravelia.client.api.lhia_documents_api.infrastructure.repository.TEntidadRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.neo4j.driver.Driver;
import org.neo4j.driver.SessionConfig;
import org.neo4j.driver.exceptions.ServiceUnavailableException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.client.RestTemplate;

import stubs.Neo4jLauncher;

/**
 * The whole service against PostgreSQL and a real Neo4j started in this JVM, with mock embeddings
 * unless a test says otherwise.
 */
@SpringBootTest(properties = "openai.use-mock-embeddings=true")
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DocumentsApiTest {

    /**
     * As a static initializer this runs when the class loads, before the dynamic property supplier
     * is read, so Neo4j is listening before the context connects.
     */
    static final int BOLT_PORT = startNeo4j();

    @Autowired
    MockMvc mvc;
    @Autowired
    ObjectMapper json;
    @Autowired
    RestTemplate restTemplate;
    @Autowired
    OpenAIProperties openAIProperties;
    @Autowired
    EmbeddingService embeddingService;
    @MockitoSpyBean
    Neo4jVectorClient neo4jClient;
    @Autowired
    TEntidadRepository entidadRepository;
    @MockitoSpyBean
    Driver driver;
    @MockitoSpyBean
    FileStorageService fileStorageService;
    @Autowired
    JdbcTemplate jdbc;

    /**
     * Port 0 asks the operating system for any free port, and the number is kept once the socket
     * is released.
     */
    static int startNeo4j() {
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            // The probe socket must be closed before Neo4j can bind the same port; the later close
            // by try-with-resources then has no effect.
            socket.close();
            Neo4jLauncher.start(port, Files.createTempDirectory("neo4j-test"));
            return port;
        } catch (Exception e) {
            // Any failure here aborts class initialization, so no test in the class runs.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void neo4j(DynamicPropertyRegistry registry) {
        // The supplier is evaluated when the context starts and points the driver at the in-JVM
        // server.
        registry.add("spring.neo4j.uri", () -> "bolt://localhost:" + BOLT_PORT);
    }

    /**
     * Gives a name such as "T" followed by eight upper-case hex characters. It is upper case
     * because the service returns page_id in upper case, so later comparisons match.
     */
    static String newEntidad() {
        return "T" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    /**
     * Map.of rejects null values and is immutable, so the body is copied into a HashMap and an id
     * is added only for updates; with a null id the request creates a new document. Roles travel
     * as one comma-separated string.
     */
    ResultActions save(Long id, String entidad, String carpeta, String name, String text, String roles) throws Exception {
        Map<String, Object> body = new java.util.HashMap<>(Map.of("page_id", entidad, "condicion", carpeta,
                "name", name, "mensaje_publico", text, "roles", roles));
        if (id != null) {
            body.put("id", id);
        }
        return mvc.perform(post("/api/knowledge/save").contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(body)));
    }

    /**
     * Always asks for the top 5 results and fails unless the answer is 200. Only the data node is
     * returned.
     */
    JsonNode question(String entidad, String question, String userRole) throws Exception {
        String body = json.writeValueAsString(Map.of("question", question, "entidad", entidad,
                "userRole", userRole, "topK", 5));
        return json.readTree(mvc.perform(post("/api/v1/search/question").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString()).path("data");
    }

    static List<String> items(JsonNode results) {
        // findValuesAsText collects every "item" field at any depth, one for each result.
        return results.findValuesAsText("item");
    }

    /**
     * Builds a one-page PDF with real text: 10-point Helvetica from (40, 740) with a 14-point
     * leading, so each newLine moves down one row and PDFBox can extract the lines again.
     */
    static byte[] pdf(String... lines) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(PDType1Font.HELVETICA, 10);
                text.setLeading(14);
                text.newLineAtOffset(40, 740);
                for (String line : lines) {
                    text.showText(line);
                    text.newLine();
                }
                text.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    @Test
    void savesListsUpdatesAndDeletesKnowledge() throws Exception {
        String entidad = newEntidad();
        // The entidad is sent in lower case and comes back in upper case, which shows the service
        // normalizes it.
        JsonNode saved = json.readTree(save(null, entidad.toLowerCase(), "Créditos", "Tasas", "La tasa es 10%", "admin, colaborador")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.page_id").value(entidad))
                .andReturn().getResponse().getContentAsString()).path("data");
        long id = saved.path("id").asLong();
        // The spy runs the real method here, so this reads Neo4j and confirms the node was
        // written.
        assertThat(neo4jClient.existsKnowledge(id)).isTrue();
        // Neo4j fails after the row is saved: the row is rolled back
        doThrow(new IllegalStateException("Neo4j no disponible")).when(neo4jClient)
                .saveKnowledge(eq(entidad), any(), eq("Plazos"), any(), any(), any(), any());
        // The stub matches only this entidad and the name "Plazos", so the first document and
        // other tests keep reaching Neo4j.
        save(null, entidad, "Créditos", "Plazos", "El plazo es 12 meses", "admin").andExpect(status().isInternalServerError());

        // Hamcrest contains requires the exact sequence, so the failed "Plazos" save left no row
        // behind.
        mvc.perform(get("/api/knowledge").param("entidad", entidad))
                .andExpect(jsonPath("$.data[*].name", contains("Tasas")))
                .andExpect(jsonPath("$.data[0].condicion").value("Créditos"));

        // Passing the saved id turns the request into an update that changes folder, name, text
        // and roles at once.
        save(id, entidad, "Créditos 2026", "Tasas vigentes", "La tasa es 12%", "gerencial").andExpect(status().isOk());
        mvc.perform(get("/api/knowledge").param("entidad", entidad))
                .andExpect(jsonPath("$.data[*].name", contains("Tasas vigentes")))
                .andExpect(jsonPath("$.data[0].condicion").value("Créditos 2026"))
                .andExpect(jsonPath("$.data[0].roles").value("gerencial"));
        // The document moved; the folder it left keeps its name
        mvc.perform(get("/api/knowledge/carpetas").param("entidad", entidad))
                .andExpect(jsonPath("$.data[*].name", containsInAnyOrder("Créditos", "Créditos 2026")));
        // An empty role sees every document. Finding the new name shows the Neo4j node was updated
        // along with the row.
        assertThat(items(question(entidad, "tasa vigente", ""))).containsExactly("Tasas vigentes");

        // A delete answers true in data; afterwards the listing is empty and the node is gone.
        mvc.perform(delete("/api/knowledge/" + id)).andExpect(jsonPath("$.data").value(true));
        mvc.perform(get("/api/knowledge").param("entidad", entidad)).andExpect(jsonPath("$.data").isEmpty());
        assertThat(neo4jClient.existsKnowledge(id)).isFalse();
    }

    @Test
    void listingAndQuestionsAreFilteredByRole() throws Exception {
        String entidad = newEntidad();
        // These three documents cover an upper-case role, a two-role list and no roles at all.
        save(null, entidad, "Manuales " + entidad, "Sueldos", "Tabla de sueldos de gerencia", "GERENCIAL").andExpect(status().isOk());
        save(null, entidad, "Manuales " + entidad, "Horario", "Horario de atención de agencias", "informativo,colaborador")
                .andExpect(status().isOk());
        save(null, entidad, "Manuales " + entidad, "Bienvenida", "Bienvenida a la agencia", "").andExpect(status().isOk());

        // Role matching trims blanks and ignores case across the comma list: "Colaborador" matches
        // the second document, and the document with no roles is visible to any role.
        mvc.perform(get("/api/knowledge").param("entidad", entidad).param("userRole", "auditor, Colaborador"))
                .andExpect(jsonPath("$.data[*].name", containsInAnyOrder("Horario", "Bienvenida")));
        // Without a userRole the listing returns every document.
        mvc.perform(get("/api/knowledge").param("entidad", entidad))
                .andExpect(jsonPath("$.data[*].name", containsInAnyOrder("Sueldos", "Horario", "Bienvenida")));

        // The padded, mixed-case " Informativo " still matches, and only the document that carries
        // it is returned.
        assertThat(items(question(entidad, "horario de agencias", " Informativo "))).containsExactly("Horario");
        assertThat(items(question(entidad, "sueldos de gerencia", "gerencial"))).containsExactly("Sueldos");
        // A question with an empty role sees all three documents, including the GERENCIAL one.
        assertThat(items(question(entidad, "agencias", ""))).containsExactlyInAnyOrder("Sueldos", "Horario", "Bienvenida");
        // Results never cross entidades: an unknown entidad gets nothing.
        assertThat(items(question("OTRA" + entidad, "agencias", ""))).isEmpty();
        // A folder of the same name under another entidad keeps its documents apart
        save(null, "OTRA" + entidad, "Manuales " + entidad, "Horario OTRA", "Horario de atención de agencias", "informativo")
                .andExpect(status().isOk());
        // After another entidad gets a folder with the same name, a question for the first entidad
        // still returns only its own document.
        assertThat(items(question(entidad, "horario de agencias", "informativo"))).containsExactly("Horario");
    }

    @Test
    void managesFoldersAndTheirRoles() throws Exception {
        String entidad = newEntidad();
        // A folder can exist with no documents; creating it answers true.
        mvc.perform(post("/api/knowledge/carpetas").param("entidad", entidad).param("carpetaNombre", "Vacía"))
                .andExpect(jsonPath("$.data").value(true));
        save(null, entidad, "Normas " + entidad, "Norma 1", "Uso del uniforme", "informativo").andExpect(status().isOk());

        // Setting folder roles overrides the document's own "informativo": afterwards only the
        // folder roles can find it.
        mvc.perform(post("/api/knowledge/carpetas/roles").param("entidad", entidad)
                        .param("carpetaNombre", "Normas " + entidad).param("roles", "colaborador, gerencial"))
                .andExpect(jsonPath("$.data").value(true));
        // A JSONPath filter yields a list, so each count is matched as a one-element sequence,
        // here 0 and 1.
        mvc.perform(get("/api/knowledge/carpetas").param("entidad", entidad))
                .andExpect(jsonPath("$.data[?(@.name == 'Vacía')].documentCount", contains(0)))
                .andExpect(jsonPath("$.data[?(@.name == 'Normas " + entidad + "')].documentCount", contains(1)));
        assertThat(items(question(entidad, "uniforme", "informativo"))).isEmpty();
        assertThat(items(question(entidad, "uniforme", "gerencial"))).containsExactly("Norma 1");
        // An unknown folder is a 400 with a readable message, not a 404.
        mvc.perform(post("/api/knowledge/carpetas/roles").param("entidad", entidad)
                        .param("carpetaNombre", "No existe").param("roles", "x"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Carpeta no encontrada"));

        // Deleting a folder takes its documents along, so even an empty-role question then finds
        // nothing.
        mvc.perform(delete("/api/knowledge/carpetas").param("entidad", entidad).param("carpetaNombre", "Normas " + entidad))
                .andExpect(jsonPath("$.data").value(true));
        mvc.perform(get("/api/knowledge/carpetas").param("entidad", entidad))
                .andExpect(jsonPath("$.data[*].name", contains("Vacía")));
        assertThat(items(question(entidad, "uniforme", ""))).isEmpty();
    }

    @Test
    void neo4jWriteErrorsAreReportedAsErrors() throws Exception {
        String entidad = newEntidad();
        // Saved before any stub is installed, so this write succeeds normally in both stores.
        long id = json.readTree(save(null, entidad, "Normas", "Norma 1", "Uso del uniforme", "informativo")
                .andReturn().getResponse().getContentAsString()).path("data").path("id").asLong();
        // Every session request now throws, so each Neo4j call in the next two requests fails, and
        // both answer 500.
        doThrow(new ServiceUnavailableException("Neo4j no disponible")).when(driver).session(any(SessionConfig.class));
        mvc.perform(post("/api/knowledge/carpetas/roles").param("entidad", entidad)
                        .param("carpetaNombre", "Normas").param("roles", "gerencial"))
                .andExpect(status().isInternalServerError());
        mvc.perform(delete("/api/knowledge/" + id)).andExpect(status().isInternalServerError());
        // Nothing changed in PostgreSQL either
        mvc.perform(get("/api/knowledge").param("entidad", entidad))
                .andExpect(jsonPath("$.data[*].name", contains("Norma 1")))
                .andExpect(jsonPath("$.data[0].roles").value("informativo"));

        // The old chunks are deleted, then saving the first new chunk fails
        doReturn("http://files.local/norma.pdf").when(fileStorageService).uploadFile(any(), any(), any());
        // Consecutive stubbing: the first session call runs for real, and every later call throws.
        doCallRealMethod().doThrow(new ServiceUnavailableException("Neo4j no disponible"))
                .when(driver).session(any(SessionConfig.class));
        // The PDF carries real text, so the upload gets as far as writing chunks to Neo4j before
        // failing.
        mvc.perform(multipart("/api/knowledge/upload").file(new MockMultipartFile("file", "norma.pdf", "application/pdf",
                        pdf("Uso del uniforme en agencias"))).param("entidad", entidad).param("categoria", "Normas"))
                .andExpect(status().isInternalServerError());
        // Only the earlier document remains, so the uploaded document's row was rolled back with
        // the failed chunk write.
        mvc.perform(get("/api/knowledge").param("entidad", entidad))
                .andExpect(jsonPath("$.data[*].name", contains("Norma 1")));
    }

    @Test
    void uploadedPdfIsStoredChunkedAndFoundBySearch() throws Exception {
        String entidad = newEntidad();
        // Binding replaces the shared RestTemplate's request factory, so every call it makes in
        // this test must match these expectations, in order.
        MockRestServiceServer files = MockRestServiceServer.bindTo(restTemplate).build();
        // First a password-grant token request with the service's client id; the access_token in
        // its response is used for the next call.
        files.expect(requestTo("http://localhost:8180/realms/lhia/protocol/openid-connect/token"))
                .andExpect(content().formDataContains(Map.of("grant_type", "password", "username", "lhia",
                        "password", "lhia", "client_id", "lhia-documents-api")))
                .andRespond(withSuccess("{\"access_token\": \"tkn\"}", MediaType.APPLICATION_JSON));
        // The stored file id is the upload name with its space turned into an underscore, "manual
        // 2026.pdf" becoming "manual_2026.pdf". The path in the response becomes the document url.
        files.expect(requestTo("http://localhost:8200/files"))
                .andExpect(header("Authorization", "Bearer tkn"))
                .andExpect(org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath("$.id").value("manual_2026.pdf"))
                .andExpect(org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath("$.contentType").value("application/pdf"))
                .andRespond(withSuccess("{\"payload\": {\"path\": \"http://files.local/manual_2026.pdf\"}}", MediaType.APPLICATION_JSON));

        // Eleven copies of an 88-character line plus one different last line give text long enough
        // for exactly two chunks, as the chunkRef check below requires.
        String line = "El teletrabajo se autoriza hasta dos dias por semana con aprobacion del gerente de area.";
        String[] lines = new String[12];
        java.util.Arrays.fill(lines, line);
        lines[11] = "Los viaticos cubren hospedaje y transporte.";
        MockMultipartFile file = new MockMultipartFile("file", "manual 2026.pdf", "application/pdf", pdf(lines));

        // The document name is the file name without its extension, with the space kept.
        JsonNode doc = json.readTree(mvc.perform(multipart("/api/knowledge/upload").file(file)
                        .param("entidad", entidad).param("categoria", "Políticas " + entidad).param("roles", "colaborador"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data[0].name").value("manual 2026"))
                .andExpect(jsonPath("$.data[0].url").value("http://files.local/manual_2026.pdf"))
                .andReturn().getResponse().getContentAsString()).path("data").path(0);
        // Fails unless both the token call and the upload call were made.
        files.verify();
        // The mensaje field holds the whole extracted text, one PDF line per text line, ending
        // with the last line.
        assertThat(doc.path("mensaje").asText()).startsWith(line + "\n" + line).endsWith("transporte.");

        // All three query words appear only in the last line.
        JsonNode found = question(entidad, "viaticos hospedaje transporte", "colaborador");
        assertThat(found.findValuesAsText("chunkRef")).containsExactlyInAnyOrder(
                doc.path("id").asText() + "_chunk_0", doc.path("id").asText() + "_chunk_1");
        // The chunk with the query words ranks first, and each chunk carries the document url.
        assertThat(found.path(0).path("chunkRef").asText()).isEqualTo(doc.path("id").asText() + "_chunk_1");
        assertThat(found.path(0).path("url").asText()).isEqualTo("http://files.local/manual_2026.pdf");
        // The document was uploaded for "colaborador" only, so "informativo" gets an empty result.
        assertThat(question(entidad, "viaticos", "informativo")).isEmpty();
    }

    @Test
    void fileProxyServesTheFetchedFileInline() throws Exception {
        // A JDK HttpServer on a free local port plays the remote file host.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        byte[] pdf = pdf("Documento de prueba");
        server.createContext("/doc.pdf", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        // This path is reachable but never stored as a document url, so it tests the allow list.
        server.createContext("/interno", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/doc.pdf";
            String entidad = newEntidad();
            // Both the existing and the missing file URL are stored as documents, so the proxy
            // will accept both.
            for (String stored : List.of(url, url.replace("doc.pdf", "missing.pdf"))) {
                mvc.perform(post("/api/knowledge/save").contentType(MediaType.APPLICATION_JSON)
                                .content(json.writeValueAsString(Map.of("page_id", entidad, "condicion", "Archivos",
                                        "name", stored, "mensaje_publico", "Documento de prueba", "url", stored))))
                        .andExpect(status().isOk());
            }
            // The bytes are passed through unchanged, with the upstream content type and an inline
            // disposition.
            byte[] body = mvc.perform(get("/api/knowledge/file-proxy").param("url", url))
                    .andExpect(status().isOk())
                    .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.header().string("Content-Type", "application/pdf"))
                    .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.header().string("Content-Disposition", "inline"))
                    .andReturn().getResponse().getContentAsByteArray();
            assertThat(body).isEqualTo(pdf);
            // The missing path has no context, so the server answers 404 and the proxy reports
            // 502.
            mvc.perform(get("/api/knowledge/file-proxy").param("url", url.replace("doc.pdf", "missing.pdf")))
                    .andExpect(status().isBadGateway());
            // Only the URLs of stored documents are fetched
            mvc.perform(get("/api/knowledge/file-proxy").param("url", url.replace("doc.pdf", "interno")))
                    .andExpect(status().isForbidden());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void rolesAreSeededListedAndSaved() throws Exception {
        // The three base roles are present without any setup.
        mvc.perform(get("/api/knowledge/roles"))
                .andExpect(jsonPath("$.data[*].nombre", hasItems("INFORMATIVO", "COLABORADOR", "GERENCIAL")));
        String name = "auditor" + UUID.randomUUID().toString().substring(0, 6);
        // The name is trimmed and upper-cased before it is stored.
        mvc.perform(post("/api/knowledge/roles").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"nombre\": \" " + name + " \", \"descripcion\": \"Revisa\"}"))
                .andExpect(jsonPath("$.data.nombre").value(name.toUpperCase()));
        // Saving the same name again updates the description instead of hitting the unique name.
        mvc.perform(post("/api/knowledge/roles").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"nombre\": \"" + name + "\", \"descripcion\": \"Audita\"}"))
                .andExpect(jsonPath("$.data.descripcion").value("Audita"));
        // The name appears exactly once, with the new description.
        mvc.perform(get("/api/knowledge/roles"))
                .andExpect(jsonPath("$.data[?(@.nombre == '" + name.toUpperCase() + "')].descripcion", contains("Audita")));
        // A name of only spaces counts as missing and gives a 400.
        mvc.perform(post("/api/knowledge/roles").contentType(MediaType.APPLICATION_JSON).content("{\"nombre\": \"  \"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("El nombre del rol es requerido."));
    }

    @Test
    void startupLoaderSyncsKnowledgeDataIntoPostgresAndNeo4j() throws Exception {
        // The startup loader has already filled entidad "LHIA" when the context starts.
        JsonNode loaded = json.readTree(mvc.perform(get("/api/knowledge").param("entidad", "LHIA"))
                .andExpect(jsonPath("$.data[*].name", hasItems("Horario de atención", "Canales de contacto")))
                .andReturn().getResponse().getContentAsString()).path("data");
        for (JsonNode item : loaded) {
            if (item.path("condicion").asText().equals("Atención al cliente")) {
                // Each loaded document in "Atención al cliente" also has its node in Neo4j.
                assertThat(neo4jClient.existsKnowledge(item.path("id").asLong())).isTrue();
            }
        }
        assertThat(items(question("LHIA", "horario de las agencias", "informativo"))).contains("Horario de atención");
    }

    @Test
    void ingestedDocumentIsFoundBySearch() throws Exception {
        String entidad = newEntidad();
        // Ingest builds the entidad, categoría, item and detalle chain from one body and answers
        // with a fixed message.
        mvc.perform(post("/api/v1/documentos/ingest").contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(Map.of("entidad", entidad, "categoria", "Tarjetas " + entidad,
                                "item", "Bloqueo", "contenido", "Para bloquear su tarjeta llame al call center"))))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data").value("Documento guardado correctamente"));
        // Search returns the item together with its category name.
        mvc.perform(get("/api/v1/documentos/search").param("entidad", entidad).param("query", "bloquear tarjeta"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data[*].item", contains("Bloqueo")))
                .andExpect(jsonPath("$.data[0].categoria").value("Tarjetas " + entidad));

        // Neo4j fails after the rows are saved: they are rolled back
        String otra = newEntidad();
        // Scoped to the second entidad, so the successful ingest above is untouched.
        doThrow(new IllegalStateException("Neo4j no disponible")).when(neo4jClient)
                .saveStandardKnowledge(eq(otra), any(), any(), any(), any(), any());
        mvc.perform(post("/api/v1/documentos/ingest").contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(Map.of("entidad", otra, "categoria", "Tarjetas " + otra,
                                "item", "Bloqueo", "contenido", "Para bloquear su tarjeta llame al call center"))))
                .andExpect(status().isInternalServerError());
        // The entidad created by the failed ingest is gone, so the whole chain was rolled back.
        assertThat(entidadRepository.findByNombre(otra)).isEmpty();

        // A detalle and a document with the same id, as on a new database: each keeps its own node
        jdbc.queryForList("select setval(pg_get_serial_sequence('t_documento', 'id'), m), setval(pg_get_serial_sequence('t_detalle', 'id'), m)"
                + " from (select greatest((select coalesce(max(id), 0) from t_documento), (select coalesce(max(id), 0) from t_detalle)) as m) ids");
        // Both sequences were set to the same maximum m, so this document and the next ingested
        // detalle each get id m+1.
        long id = json.readTree(save(null, entidad, "RRHH", "Vacaciones", "Los colaboradores tienen 15 dias de vacaciones", "")
                .andReturn().getResponse().getContentAsString()).path("data").path("id").asLong();
        mvc.perform(post("/api/v1/documentos/ingest").contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(Map.of("entidad", entidad, "categoria", "Tarjetas " + entidad,
                                "item", "Costo", "contenido", "La tarjeta de credito no tiene costo de emision"))))
                .andExpect(status().isOk());
        assertThat(items(question(entidad, "dias de vacaciones", ""))).contains("Vacaciones");
        // Deleting the document with that shared id must leave the detalle node alone, which the
        // next question checks.
        mvc.perform(delete("/api/knowledge/" + id)).andExpect(status().isOk());
        assertThat(items(question(entidad, "costo de emision de la tarjeta", ""))).contains("Costo");
    }

    @Test
    void missingParametersAndInvalidQuestionsAreBadRequests() throws Exception {
        // A missing entidad parameter gives a 400 with a named message.
        mvc.perform(get("/api/knowledge"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("El parámetro 'entidad' es obligatorio."));
        // An empty question and a topK of 11 both fail validation, while the helper's topK of 5
        // passes; each failing field is listed under data.details.
        mvc.perform(post("/api/v1/search/question").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"question\": \"\", \"entidad\": \"X\", \"topK\": 11}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.data.details[*].field", containsInAnyOrder("question", "topK")));
    }

    @Test
    void embeddingsHttpClientSendsTextAndReadsVector() {
        // Binds the shared RestTemplate, so the embedding client's call must match this single
        // expectation.
        MockRestServiceServer api = MockRestServiceServer.bindTo(restTemplate).build();
        // The input is normalized before sending: "  hola\n mundo " goes out as "hola mundo",
        // together with the model and float encoding.
        api.expect(requestTo("http://localhost:8190/v1/embeddings"))
                .andExpect(header("Authorization", "Bearer local-dev-key"))
                .andExpect(content().json("{\"model\": \"text-embedding-3-small\", \"input\": \"hola mundo\", \"encoding_format\": \"float\"}"))
                .andRespond(withSuccess("{\"data\": [{\"embedding\": [0.25, -0.5]}]}", MediaType.APPLICATION_JSON));
        // The flag lives on the shared properties bean, so it is restored in finally to keep later
        // tests on mock embeddings.
        openAIProperties.setUseMockEmbeddings(false);
        try {
            // The floats are read from data[0].embedding in the response.
            assertThat(embeddingService.generateEmbedding("  hola\n mundo ")).containsExactly(0.25f, -0.5f);
        } finally {
            openAIProperties.setUseMockEmbeddings(true);
        }
        api.verify();
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void indexesAreListedClearedAndCreated() throws Exception {
        // The vector index is listed as ONLINE before clearing.
        mvc.perform(get("/api/v1/search/indexes"))
                .andExpect(jsonPath("$.data[?(@.name == 'document_vector_index')].state", contains("ONLINE")));
        // Clear drops the vector index and removes every detalle node.
        mvc.perform(post("/api/v1/search/clear")).andExpect(status().isOk());
        mvc.perform(get("/api/v1/search/indexes"))
                .andExpect(jsonPath("$.data[*].name", not(hasItem("document_vector_index"))));
        assertThat(neo4jClient.countDetalles()).isZero();
        // Recreating brings the index back under the same name.
        mvc.perform(post("/api/v1/search/create-index")).andExpect(status().isOk());
        mvc.perform(get("/api/v1/search/indexes"))
                .andExpect(jsonPath("$.data[*].name", hasItem("document_vector_index")));
    }
}
