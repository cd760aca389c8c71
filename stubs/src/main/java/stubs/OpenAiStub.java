/*
 * Answers chat completions by reading the bill with OCR rather than a model, and embeddings by
 * hashing words, always into 1536 numbers whatever model is named.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the OpenAI-compatible API. Chat completions read the bill image at the given URL
 * with OCR (BillReader) and answer the validation prompt's JSON; embeddings are computed from the
 * words of the input. Both refuse a request without a bearer key.
 */
class OpenAiStub {

    static final int DIMENSION = 1536;
    static final Pattern FORM_ADDRESS = Pattern.compile("Dirección ingresada en formulario: (.+)");

    static void start(int port) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        HttpServer server = Stubs.server(port);
        server.createContext("/v1/chat/completions", exchange -> {
            if (!Stubs.hasBearer(exchange)) {
                unauthorized(exchange);
                return;
            }
            JsonNode body = Stubs.JSON.readTree(exchange.getRequestBody());
            String prompt = null;
            String imageUrl = null;
            // Only the first message is read; its last text part serves as the prompt, which must
            // contain the form address line.
            for (JsonNode part : body.path("messages").path(0).path("content")) {
                if ("text".equals(part.path("type").asText())) {
                    prompt = part.path("text").asText();
                } else if ("image_url".equals(part.path("type").asText())) {
                    imageUrl = part.path("image_url").path("url").asText();
                }
            }
            Matcher formAddress = FORM_ADDRESS.matcher(prompt == null ? "" : prompt);
            if (imageUrl == null || !formAddress.find()) {
                Stubs.sendJson(exchange, 400, Map.of("error", Map.of("message", "Se esperaban el prompt y image_url")));
                return;
            }
            try {
                HttpResponse<byte[]> image = http.send(HttpRequest.newBuilder(URI.create(imageUrl)).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                if (image.statusCode() != 200) {
                    Stubs.sendJson(exchange, 400, Map.of("error", Map.of("message",
                            "No se pudo descargar la imagen: HTTP " + image.statusCode())));
                    return;
                }
                String content = Stubs.JSON.writeValueAsString(BillReader.read(image.body(), formAddress.group(1).trim()));
                Stubs.sendJson(exchange, 200, Map.of("object", "chat.completion", "model", body.path("model").asText(),
                        "choices", List.of(Map.of("index", 0, "finish_reason", "stop",
                                "message", Map.of("role", "assistant", "content", content)))));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        });
        server.createContext("/v1/embeddings", exchange -> {
            if (!Stubs.hasBearer(exchange)) {
                unauthorized(exchange);
                return;
            }
            JsonNode body = Stubs.JSON.readTree(exchange.getRequestBody());
            // input is read as one string, so an array input, which OpenAI accepts, embeds as
            // empty text; the reply also has no usage field.
            Stubs.sendJson(exchange, 200, Map.of("object", "list", "model", body.path("model").asText(),
                    "data", List.of(Map.of("object", "embedding", "index", 0,
                            "embedding", embed(body.path("input").asText())))));
        });
        server.start();
        System.out.println("OpenAI-compatible stand-in on http://localhost:" + port + "/v1");
    }

    static void unauthorized(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        Stubs.sendJson(exchange, 401, Map.of("error", Map.of("message", "Missing bearer authentication",
                "type", "invalid_request_error")));
    }

    /** Words hashed into buckets, then normalized to unit length: texts sharing words come out close. */
    static float[] embed(String text) {
        float[] vector = new float[DIMENSION];
        for (String word : BillReader.normalize(text).split(" ")) {
            if (!word.isEmpty()) {
                vector[Math.floorMod(word.hashCode(), DIMENSION)] += 1;
            }
        }
        double norm = 0;
        for (float v : vector) {
            norm += v * v;
        }
        float length = (float) Math.sqrt(norm);
        // An input with no words leaves the vector all zeros instead of giving an error.
        for (int i = 0; norm > 0 && i < DIMENSION; i++) {
            vector[i] /= length;
        }
        return vector;
    }
}
