/*
 * Runs the whole application through MockMvc, while a JDK HttpServer on a free port answers the
 * chat-completions calls with whatever reply currently holds. Each test posts a validation built
 * from a generated PNG or PDF, then checks the JSON answer, the request the fake received, and
 * what was stored. The fake and its capture fields are static and shared by all tests. reply is
 * reset before each test so a changed answer does not carry over.
 */
package com.bravelia.client.api.lhia_ja_api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.jwt;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bravelia.client.api.lhia_ja_api.api.dto.ServiceDocumentDTO;
import com.bravelia.client.api.lhia_ja_api.api.mapper.JsonResponseMapper;
import com.bravelia.client.api.lhia_ja_api.api.mapper.ServiceDocumentMapper;
import com.bravelia.client.api.lhia_ja_api.infrastructure.service.AnalysisService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * The whole service against PostgreSQL, with the model answered by a local HTTP fake.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ValidationApiTest {

    /**
     * The default model answer. A score of 96 falls in the auto-approved band, the date is day
     * first, and the names are in mixed case, which lets tests check that the service upper-cases
     * them.
     */
    static final String BILL_REPLY = """
            {"full_name_holder": "Juan Perez Lopez", "value_document": "25.40", "contract_number": "CN-7781",
             "issue_date": "05-03-2025", "provider": "Empresa Electrica", "service_address": "av loja 123 cuenca",
             "form_address": "Av. Loja 123, Cuenca", "ocr_confidence_address": 95,
             "semantic_similarity_address": 97, "address_score": 96}""";

    /**
     * The server starts during class initialisation, so its port exists before the dynamic
     * property source runs.
     */
    static final HttpServer MODEL = startModel();
    /**
     * These fields are volatile because the server's handler thread reads reply and writes the two
     * capture fields, while the test thread does the opposite.
     */
    static volatile String reply = BILL_REPLY;
    static volatile JsonNode lastRequest;
    static volatile String lastAuthorization;

    @Autowired
    MockMvc mvc;
    @Autowired
    ObjectMapper json;
    @Autowired
    AnalysisService analysisService;

    static HttpServer startModel() {
        try {
            // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/v1/chat/completions", exchange -> {
                // The header and the parsed body of the latest call are kept for the assertions
                // that run after the request returns.
                lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
                ObjectMapper mapper = new ObjectMapper();
                lastRequest = mapper.readTree(exchange.getRequestBody());
                // The reply string is wrapped as choices[0].message.content, so even text that is
                // not JSON reaches the service as message content.
                byte[] bytes = mapper.writeValueAsBytes(
                        Map.of("choices", List.of(Map.of("message", Map.of("content", reply)))));
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // The exact byte count is sent as the content length.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            // A failure to start fails the class initialisation, so no test runs against a missing
            // model.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void modelUrl(DynamicPropertyRegistry registry) {
        // Points openai.url.answer at the fake. The port is read when the property is resolved.
        registry.add("openai.url.answer", () -> "http://localhost:" + MODEL.getAddress().getPort() + "/v1/chat/completions");
    }

    @AfterAll
    static void stopModel() {
        // A delay of 0 stops the server at once after all tests.
        MODEL.stop(0);
    }

    @BeforeEach
    void resetModel() {
        // Tests that change the answer would otherwise leak it into later tests.
        reply = BILL_REPLY;
    }

    /**
     * A white image with one line of black text, in the requested size. The sizes let tests check
     * that the stored copy is halved.
     */
    static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.drawString("EMPRESA ELECTRICA - AV LOJA 123", 10, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A PDF with the given number of blank pages, used to test the one-page rule.
     */
    static byte[] pdf(int pages) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * The values are placed into the JSON without escaping, so none may contain a double quote.
     * Base64 and the generated references contain none.
     */
    static String request(String reference, String fileType, String base64) {
        return """
                {"partner": {"fullName": "JUAN PEREZ LOPEZ", "idNumber": "0923456789",
                             "email": "juan.perez@example.com", "phone": "+593987654321"},
                 "formAddress": "Av. Loja 123, Cuenca", "referenceForm": "%s",
                 "fileType": "%s", "fileBase64": "%s"}""".formatted(reference, fileType, base64);
    }

    /**
     * A 15-character reference that differs on each call, so repeated runs against the same
     * database never trip the duplicate-reference rule by chance.
     */
    static String newReference() {
        return "RF-" + UUID.randomUUID().toString().substring(0, 12);
    }

    ResultActions validate(String body) throws Exception {
        // The jwt() post-processor supplies an authenticated token, so no identity server is
        // needed.
        return mvc.perform(post("/validations/validate").with(jwt())
                .contentType(MediaType.APPLICATION_JSON).content(body));
    }

    @Test
    void validatesImageStoresHalvedJpegAndServesItToTheModel() throws Exception {
        String reference = newReference();
        // The form address and the provider come back upper-cased, the day-first date comes back
        // as 2025-03-05, and the value comes back as the number 25.40.
        validate(request(reference, "PNG", Base64.getEncoder().encodeToString(png(400, 200))))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.status").value("APROBADO_AUTO"))
                .andExpect(jsonPath("$.data.referenceForm").value(reference))
                .andExpect(jsonPath("$.data.formAddress").value("AV. LOJA 123, CUENCA"))
                .andExpect(jsonPath("$.data.documentOcr.provider").value("EMPRESA ELECTRICA"))
                .andExpect(jsonPath("$.data.documentOcr.issueDate").value("2025-03-05"))
                .andExpect(jsonPath("$.data.documentOcr.valueDocument").value(25.40))
                .andExpect(jsonPath("$.data.analyzedAddress.addressScore").value(96));

        // The single user message holds the prompt text first and the image URL second.
        JsonNode content = lastRequest.path("messages").path(0).path("content");
        // The request carries the model name and a Bearer header built from the configured key,
        // even though the test only posted the form.
        assertThat(lastRequest.path("model").asText()).isEqualTo("gpt-4o");
        assertThat(lastAuthorization).isEqualTo("Bearer local-dev-key");
        assertThat(content.path(0).path("text").asText()).contains("Dirección ingresada en formulario: Av. Loja 123, Cuenca");
        String url = content.path(1).path("image_url").path("url").asText();
        // The URL points at the public base on port 8083. The test strips that base so it can
        // fetch the same path through MockMvc.
        assertThat(url).startsWith("http://localhost:8083/file-content/assets/");

        // The model reads the image without a token.
        byte[] stored = mvc.perform(get(url.substring("http://localhost:8083".length())))
                .andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.IMAGE_JPEG))
                .andReturn().getResponse().getContentAsByteArray();
        // A 400 by 200 PNG is stored as a 200 by 100 JPEG.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(stored));
        assertThat(image.getWidth()).isEqualTo(200);
        assertThat(image.getHeight()).isEqualTo(100);

        // An unknown file id gives 404.
        mvc.perform(get("/file-content/assets/" + UUID.randomUUID())).andExpect(status().isNotFound());
    }

    @Test
    void validatesOnePagePdfAndRefusesSeveralPages() throws Exception {
        // A one-page PDF goes through the same path as an image and is approved.
        validate(request(newReference(), "PDF", Base64.getEncoder().encodeToString(pdf(1))))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.status").value("APROBADO_AUTO"));

        // Two pages give 400, and the message names the page count.
        validate(request(newReference(), "PDF", Base64.getEncoder().encodeToString(pdf(2))))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(containsString("se han detectado 2 páginas")));
    }

    @Test
    void findsStoredAnalysisByReference() throws Exception {
        String reference = newReference();
        // A score of 60 falls in the review band.
        reply = BILL_REPLY.replace("\"address_score\": 96", "\"address_score\": 60");
        validate(request(reference, "PNG", Base64.getEncoder().encodeToString(png(100, 50))))
                .andExpect(status().isOk());

        mvc.perform(get("/validations/" + reference).with(jwt()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.status").value("REQUIERE_REVISION"))
                .andExpect(jsonPath("$.data.documentOcr.fullNameHolder").value("JUAN PEREZ LOPEZ"))
                .andExpect(jsonPath("$.data.analyzedAddress.addressScore").value(60));

        // A second analysis of the same form: the latest one is returned
        var second = ServiceDocumentMapper.toEntity(JsonResponseMapper.parseJson(BILL_REPLY, ServiceDocumentDTO.class).orElseThrow());
        // A second analysis is attached to the same form validation, found by its reference, so
        // one reference now has two analyses.
        second.setFormValidation(analysisService.getByReferenceForm(reference).getFormValidation());
        analysisService.save(second);
        mvc.perform(get("/validations/" + reference).with(jwt()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.analyzedAddress.addressScore").value(96));

        // An unknown reference gives 404 with the RESOURCE_NOT_FOUND code.
        mvc.perform(get("/validations/RF-UNKNOWN-" + UUID.randomUUID().toString().substring(0, 8)).with(jwt()))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.code").value("RESOURCE_NOT_FOUND"));
    }

    @Test
    void notValidDocumentReplyIsStoredAsNoValido() throws Exception {
        // A reply that only reports an invalid document has none of the DTO fields. It is still
        // stored, as NO_VALIDO with a score of 0.
        reply = "{\"not_valid_document\": \"La imagen no es una planilla de servicio\"}";
        validate(request(newReference(), "PNG", Base64.getEncoder().encodeToString(png(100, 50))))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.status").value("NO_VALIDO"))
                .andExpect(jsonPath("$.data.analyzedAddress.addressScore").value(0));
    }

    @Test
    void apiNeedsTokenButDocsArePublic() throws Exception {
        // Without a token the answer is a 401 in the same status, code and message shape as other
        // errors, while the OpenAPI document needs no token.
        mvc.perform(get("/validations/RF-1"))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.status").value(401))
                .andExpect(jsonPath("$.code").value("UNAUTHORIZED"))
                .andExpect(jsonPath("$.message").value("No autorizado"));
        mvc.perform(get("/v3/api-docs"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.paths['/validations/validate']").exists());
    }

    @Test
    void badImagesAreRefused() throws Exception {
        // Text that is not Base64, text bytes sent as JPG and text bytes sent as PDF each give
        // 400, each with its own message.
        validate(request(newReference(), "PNG", "%%%not-base64%%%"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Cadena Base64 inválida o corrupta."));
        validate(request(newReference(), "JPG", Base64.getEncoder().encodeToString("texto".getBytes())))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("El archivo proporcionado no es una imagen válida."));
        validate(request(newReference(), "PDF", Base64.getEncoder().encodeToString("texto".getBytes())))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(containsString("no pudo ser convertido")));
    }

    @Test
    void badJsonAndInvalidFieldsAreRefusedWithDetails() throws Exception {
        // A body that cannot be read as JSON gives 400 before any field is validated.
        validate("{not json")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("JSON inválido o no legible"));
        // The ID number "12", the reference "R" and an empty file each fail validation, and all
        // three are listed together in data.details.
        validate(request("R", "PNG", "").replace("0923456789", "12"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("VALIDATION_ERROR"))
                .andExpect(jsonPath("$.data.details", hasSize(3)))
                .andExpect(jsonPath("$.data.details[?(@.field == 'partner.idNumber')]").exists())
                .andExpect(jsonPath("$.data.details[?(@.field == 'referenceForm')]").exists())
                .andExpect(jsonPath("$.data.details[?(@.field == 'fileBase64')]").exists());
    }

    @Test
    void duplicateReferenceIsConflict() throws Exception {
        String reference = newReference();
        String body = request(reference, "PNG", Base64.getEncoder().encodeToString(png(100, 50)));
        // The same body posted a second time gives 409 with the reference in the message.
        validate(body).andExpect(status().isOk());
        validate(body)
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value("DUPLICATE_REFERENCE_FORM"))
                .andExpect(jsonPath("$.message").value(
                        "No se pudo guardar el análisis: la referencia '" + reference + "' ya existe en el sistema."));

        // A reply that does not fit a column is no duplicate, and the reference stays free
        String other = request(newReference(), "PNG", Base64.getEncoder().encodeToString(png(100, 50)));
        // The holder name becomes 170 characters. The save fails with the generic 409 ERROR
        // instead of the duplicate-reference code, and the follow-up shows that the reference was
        // not kept.
        reply = BILL_REPLY.replace("Juan Perez Lopez", "Juan Perez Lopez ".repeat(10));
        validate(other)
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value("ERROR"))
                .andExpect(jsonPath("$.message").value("No se pudo guardar: los datos no cumplen las restricciones de la base de datos."));
        reply = BILL_REPLY;
        validate(other).andExpect(status().isOk());
    }

    @Test
    void modelReplyThatIsNotJsonIsBadRequest() throws Exception {
        // Plain prose cannot be parsed as the DTO, so the request ends as a 400 VALIDATION_ERROR
        // with a generic message.
        reply = "Lo siento, no puedo leer la imagen.";
        String body = request(newReference(), "PNG", Base64.getEncoder().encodeToString(png(100, 50)));
        validate(body)
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("VALIDATION_ERROR"))
                .andExpect(jsonPath("$.message").value("Error interno durante la validación"));
        // The form was not kept, so the same reference can be sent again
        reply = BILL_REPLY;
        validate(body).andExpect(status().isOk());
    }
}
