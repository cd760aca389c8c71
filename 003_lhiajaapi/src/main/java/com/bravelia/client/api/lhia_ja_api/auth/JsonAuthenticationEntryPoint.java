/*
 * Answers requests that arrive without valid authentication, such as a missing or rejected token.
 * It sends a 401 JSON body built from ApiResponse.error and serialized with the injected Jackson
 * ObjectMapper, so clients get the same error shape as other API failures.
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
  public void commence(
      HttpServletRequest request,
      HttpServletResponse response,
      AuthenticationException authException)
      throws IOException {

    // The text is fixed, so the cause of the authentication failure is not sent back to the
    // client.
    ApiResponse<Object> apiError =
        ApiResponse.error(HttpServletResponse.SC_UNAUTHORIZED, ResponseCode.UNAUTHORIZED, "No autorizado");

    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    // The content type must be set before getWriter is called, or the body would not be encoded as
    // UTF-8.
    response.setContentType(MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8");
    
    // A serialization failure surfaces as an IOException thrown from commence.
    String body = mapper.writeValueAsString(apiError);
    response.getWriter().write(body);
  }
}
