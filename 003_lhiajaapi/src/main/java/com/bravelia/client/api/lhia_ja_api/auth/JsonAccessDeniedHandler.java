/*
 * Answers requests that Spring Security rejects for lacking permission, once the caller is
 * authenticated. It sends a 403 JSON body built from ApiResponse.error and serialized with the
 * injected Jackson ObjectMapper, in place of the container's default error output.
 */
package com.bravelia.client.api.lhia_ja_api.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravelia.client.api.lhia_ja_api.config.ApiResponse;
import com.bravelia.client.api.lhia_ja_api.config.ApiResponse.ResponseCode;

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
  public void handle(
      HttpServletRequest request,
      HttpServletResponse response,
      AccessDeniedException accessDeniedException)
      throws IOException {

    // The message is fixed, so details from the exception never reach the client.
    ApiResponse<Object> apiError =
        ApiResponse.error(HttpServletResponse.SC_FORBIDDEN, ResponseCode.FORBIDDEN, "Acceso denegado");

    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    // The charset is set before getWriter is called, because a charset set afterwards would not
    // change the writer's encoding.
    response.setContentType(MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8");

    String body = mapper.writeValueAsString(apiError);
    response.getWriter().write(body);
  }
}
