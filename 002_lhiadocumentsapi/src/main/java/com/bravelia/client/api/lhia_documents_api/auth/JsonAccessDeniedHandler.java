/*
 * Answers requests that Spring Security refuses access to with a JSON 403 body. handle builds an
 * ApiResponse error carrying FORBIDDEN, then sets the status and a UTF-8 JSON content type. It
 * then serializes the error with the injected ObjectMapper and writes the text. @Primary makes
 * this bean the one chosen when several AccessDeniedHandler beans are candidates for injection.
 */
package com.bravelia.client.api.lhia_documents_api.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravelia.client.api.lhia_documents_api.config.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.context.annotation.Primary;
import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.stereotype.Component;

@Component
@Primary
public class JsonAccessDeniedHandler implements AccessDeniedHandler {

    private final ObjectMapper mapper;

    public JsonAccessDeniedHandler(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException {
        var apiError = ApiResponse.error(
                HttpServletResponse.SC_FORBIDDEN,
                ApiResponse.ResponseCode.FORBIDDEN,
                "Acceso denegado"
        );
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        // The charset must be set before getWriter is called below, because once the writer exists
        // its encoding no longer changes.
        response.setContentType(MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8");
        var body = mapper.writeValueAsString(apiError);
        response.getWriter().write(body);
    }
}
