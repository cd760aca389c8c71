/*
 * Writes a JSON 401 body when Spring Security rejects an unauthenticated request. It chooses
 * between a generic message and an expired-token message by inspecting the exception text. The
 * resulting ApiResponse error is serialized with the injected ObjectMapper and written straight to
 * the servlet output stream.
 */
package com.bravelia.client.api.lhia_ja_api.common.interceptors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravelia.client.api.lhia_ja_api.config.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component
public class CustomAuthenticationEntry implements AuthenticationEntryPoint {

    private final ObjectMapper objectMapper;

    public CustomAuthenticationEntry(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void commence(HttpServletRequest request,
                         HttpServletResponse response,
                         AuthenticationException authException) throws IOException {

        // Status, content type and encoding are set before anything is written, because they
        // cannot change once the body starts being committed.
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());

        String msg = "No autorizado";
        // A null exception or message becomes "", so the check below never calls a method on null.
        String exMsg = authException != null && authException.getMessage() != null
                ? authException.getMessage()
                : "";

        // Case-insensitive substring test: a message such as "JWT expired at ..." gives "Token
        // caducado", and any other text keeps "No autorizado".
        if (exMsg.toUpperCase().contains("JWT EXPIRED")) {
            msg = "Token caducado";
        }

        ApiResponse<Object> apiResponse = ApiResponse.error(
                HttpStatus.UNAUTHORIZED.value(),
                ApiResponse.ResponseCode.UNAUTHORIZED,
                msg
        );

        // Serialized to bytes and written to the raw output stream, which bypasses the writer and
        // the encoding set above.
        byte[] json = objectMapper.writeValueAsBytes(apiResponse);
        response.getOutputStream().write(json);
        response.getOutputStream().flush();
    }
}
