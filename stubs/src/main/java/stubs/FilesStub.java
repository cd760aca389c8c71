/*
 * Files live only in a map in memory, so they are gone when the process ends, and an upload to the
 * same folder and id replaces the earlier one.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small replacement for the LHIA files server: a bearer-authorised JSON upload (base64,
 * contentType, folder, id) is kept in memory and served back by the URL it answers with.
 */
class FilesStub {

    record StoredFile(byte[] bytes, String contentType) {
    }

    static void start(int port) throws Exception {
        Map<String, StoredFile> files = new ConcurrentHashMap<>();
        HttpServer server = Stubs.server(port);
        server.createContext("/files", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                if (!Stubs.hasBearer(exchange)) {
                    Stubs.sendJson(exchange, 401, Map.of("message", "Unauthorized"));
                    return;
                }
                JsonNode body = Stubs.JSON.readTree(exchange.getRequestBody());
                String key = body.path("folder").asText() + "/" + body.path("id").asText();
                files.put(key, new StoredFile(Base64.getDecoder().decode(body.path("base64").asText()),
                        body.path("contentType").asText("application/octet-stream")));
                Stubs.sendJson(exchange, 200, Map.of("payload", Map.of("path", "http://localhost:" + port + "/files/" + key)));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            StoredFile file = path.startsWith("/files/") ? files.get(path.substring("/files/".length())) : null;
            if (file == null) {
                Stubs.sendJson(exchange, 404, Map.of("message", "Not found"));
            } else {
                Stubs.send(exchange, 200, file.contentType(), file.bytes());
            }
        });
        server.start();
        System.out.println("Files server stand-in on http://localhost:" + port + "/files");
    }
}
