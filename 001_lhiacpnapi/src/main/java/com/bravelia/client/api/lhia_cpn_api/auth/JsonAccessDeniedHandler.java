/*
 * Spring Security handler for authenticated requests that lack permission. It writes a 403 status
 * and a JSON ApiResponse error body with the FORBIDDEN code and the message "Acceso denegado",
 * serialized with the injected Jackson ObjectMapper. @Primary makes this the bean chosen wherever
 * a single AccessDeniedHandler is injected, as in WebSecurityConfig.
 */
package com.bravelia.client.api.lhia_cpn_api.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravelia.client.api.lhia_ja_api.config.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.context.annotation.Primary;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.stereotype.Component;

@Primary
@Component
public class JsonAccessDeniedHandler implements AccessDeniedHandler {

    private final ObjectMapper mapper;

    public JsonAccessDeniedHandler(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public void handle(HttpServletRequest request,
                       HttpServletResponse response,
                       AccessDeniedException accessDeniedException) throws IOException {

        ApiResponse<Object> apiError = ApiResponse.error(
                HttpServletResponse.SC_FORBIDDEN,
                ApiResponse.ResponseCode.FORBIDDEN,
                "Acceso denegado"
        );

        // Status and content type are set before the writer is obtained, so the UTF-8 charset from
        // the header governs how the body is encoded.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType("application/json;charset=UTF-8");

        // The injected ObjectMapper's configuration decides the field names and formatting of the
        // error body. A serialization failure surfaces as an IOException thrown from handle.
        String body = mapper.writeValueAsString(apiError);
        response.getWriter().write(body);
    }
}
