/*
 * Spring Security entry point that answers unauthenticated requests with a 401 and a JSON
 * ApiResponse error body, serialized with the injected ObjectMapper.
 */
package com.bravelia.client.api.lhia_documents_api.common.interceptors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravelia.client.api.lhia_documents_api.config.ApiResponse;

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
    public void commence(HttpServletRequest request, HttpServletResponse response,
                         AuthenticationException authException) throws IOException {

        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());

        String msg = "No autorizado";
        // A null exception or message becomes an empty string, so the check below never throws.
        String exMsg = (authException != null && authException.getMessage() != null) ? authException.getMessage() : "";

        // Case-insensitive match: a message such as "JWT expired at ..." gives "Token caducado";
        // every other failure keeps "No autorizado".
        if (exMsg.toUpperCase().contains("JWT EXPIRED")) {
            msg = "Token caducado";
        }

        ApiResponse<Object> apiResponse = ApiResponse.error(HttpStatus.UNAUTHORIZED.value(), ApiResponse.ResponseCode.UNAUTHORIZED, msg);

        // Jackson writes UTF-8 bytes, matching the declared encoding; flushing commits the
        // response.
        byte[] json = objectMapper.writeValueAsBytes(apiResponse);
        response.getOutputStream().write(json);
        response.getOutputStream().flush();
    }
}
