/*
 * Spring Security entry point for requests that reach a protected route with no valid
 * authentication. It answers with a 401 status and a JSON ApiResponse error body carrying the
 * UNAUTHORIZED code and the message "No autorizado". @Primary makes it the
 * AuthenticationEntryPoint that WebSecurityConfig receives when several beans of that type exist.
 */
package com.bravelia.client.api.lhia_cpn_api.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravelia.client.api.lhia_ja_api.config.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.context.annotation.Primary;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Primary
@Component
public class JsonAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private final ObjectMapper mapper;

    public JsonAuthenticationEntryPoint(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public void commence(HttpServletRequest request,
                         HttpServletResponse response,
                         AuthenticationException authException) throws IOException {

        ApiResponse<Object> apiError = ApiResponse.error(
                HttpServletResponse.SC_UNAUTHORIZED,
                ApiResponse.ResponseCode.UNAUTHORIZED,
                "No autorizado"
        );

        // The status and charset are set before getWriter is called, so the writer encodes the
        // body as UTF-8 and the client receives 401 rather than the default 200.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("application/json;charset=UTF-8");

        // JsonProcessingException is a subtype of IOException, so a serialization failure
        // propagates through the declared throws clause.
        String body = mapper.writeValueAsString(apiError);
        response.getWriter().write(body);
    }
}
