/*
 * Serves only the password grant for one user, signing with a key pair made fresh at each start,
 * so tokens issued before a restart no longer verify.
 */
package stubs;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Plain stand-in for Keycloak (sign-in): the password grant for one configured user, answered
 * with an RS256 JWT, and the JWKS that verifies it. The key pair is made at start.
 */
class KeycloakStub {

    static final int EXPIRES_IN = 3600;

    static void start(int port, String user, String password) throws Exception {
        RSAKey key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
        byte[] jwks = new JWKSet(key.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
        HttpServer server = Stubs.server(port);
        // /realms/{realm}/protocol/openid-connect/{token|certs}
        server.createContext("/realms/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            String method = exchange.getRequestMethod();
            // Any realm name is accepted and goes into the issuer, where Keycloak answers only for
            // realms it knows.
            if (parts.length != 6 || !"protocol".equals(parts[3]) || !"openid-connect".equals(parts[4])) {
                Stubs.sendJson(exchange, 404, Map.of("error", "not_found"));
            } else if ("certs".equals(parts[5]) && "GET".equals(method)) {
                Stubs.send(exchange, 200, "application/json", jwks);
            } else if ("token".equals(parts[5]) && "POST".equals(method)) {
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // client_id and any client secret are not checked, and a wrong grant type gets 401
                // invalid_grant, where Keycloak answers 400 unsupported_grant_type.
                if (!"password".equals(form.get("grant_type")) || !user.equals(form.get("username"))
                        || !password.equals(form.get("password"))) {
                    Stubs.sendJson(exchange, 401, Map.of("error", "invalid_grant",
                            "error_description", "Invalid user credentials"));
                    return;
                }
                Instant now = Instant.now();
                JWTClaimsSet claims = new JWTClaimsSet.Builder()
                        .issuer("http://localhost:" + port + "/realms/" + parts[2])
                        .subject(UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString())
                        .claim("preferred_username", user)
                        .claim("azp", form.get("client_id"))
                        .claim("realm_access", Map.of("roles", List.of("user")))
                        .issueTime(Date.from(now))
                        .expirationTime(Date.from(now.plusSeconds(EXPIRES_IN)))
                        .build();
                SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256)
                        .keyID(key.getKeyID()).type(JOSEObjectType.JWT).build(), claims);
                try {
                    jwt.sign(new RSASSASigner(key));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                // Unlike Keycloak, the reply has no refresh_token or id_token, and every token
                // carries only the realm role user.
                Stubs.sendJson(exchange, 200, Map.of("access_token", jwt.serialize(),
                        "token_type", "Bearer", "expires_in", EXPIRES_IN));
            } else {
                Stubs.sendJson(exchange, 405, Map.of("error", "method_not_allowed"));
            }
        });
        server.start();
        System.out.println("Keycloak stand-in on http://localhost:" + port + " (user " + user + ")");
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
