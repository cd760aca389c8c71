/*
 * Answers requests that Spring Security treats as unauthenticated with a JSON 401 body. commence
 * builds an ApiResponse error carrying UNAUTHORIZED, then sets the status and a UTF-8 JSON content
 * type. It then serializes the error with the injected ObjectMapper and writes the text, in the
 * same order as the 403 handler. @Primary makes this bean the one chosen when several
 * AuthenticationEntryPoint beans are candidates for injection.
 */
package com.bravelia.client.api.lhia_documents_api.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravelia.client.api.lhia_documents_api.config.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.context.annotation.Primary;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component
@Primary
public class JsonAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private final ObjectMapper mapper;

    public JsonAuthenticationEntryPoint(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException {
        var apiError = ApiResponse.error(
                HttpServletResponse.SC_UNAUTHORIZED,
                ApiResponse.ResponseCode.UNAUTHORIZED,
                "No autorizado"
        );
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8");
        // Serializing to a string first means a Jackson failure, which is a subclass of
        // IOException, surfaces before any body text is written.
        var body = mapper.writeValueAsString(apiError);
        response.getWriter().write(body);
    }
}
