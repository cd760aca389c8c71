/*
 * Central @RestControllerAdvice that turns exceptions thrown while handling a request into
 * ResponseEntity bodies built by ApiResponse.error. Each handler logs the event, picks the HTTP
 * status, puts in an ApiResponse.ResponseCode and a Spanish message, and returns. Spring picks the
 * handler whose declared type is closest to the thrown one. So BadCredentialsException and
 * InsufficientAuthenticationException reach their own handlers and not the AuthenticationException
 * one, and the Exception handler only gets what nothing else matches. Two injected resolvers build
 * the messages for duplicate keys and bean-validation failures.
 */
package com.bravelia.client.api.lhia_documents_api.common.interceptors;

import com.bravelia.client.api.lhia_documents_api.common.exceptions.CustomException;
import com.bravelia.client.api.lhia_documents_api.common.exceptions.DuplicateKeyMessageResolver;
import com.bravelia.client.api.lhia_documents_api.common.exceptions.ValidationErrorResolver;
import com.bravelia.client.api.lhia_documents_api.config.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.MimeType;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

@Slf4j
@RestControllerAdvice
@RequiredArgsConstructor
public class GlobalExceptionHandler {

    /**
     * Both final fields are set by the constructor Lombok generates, which Spring uses for
     * injection.
     */
    private final DuplicateKeyMessageResolver duplicateKeyResolver;
    private final ValidationErrorResolver     validationResolver;

    /**
     * Covers every AuthenticationException subtype that has no closer handler below. The logged
     * reason comes from the exception, but the client message depends only on the request headers.
     */
    @ExceptionHandler(AuthenticationException.class)
    public ResponseEntity<ApiResponse<Object>> handleAuthenticationException(
            AuthenticationException ex, HttpServletRequest request) {

        String uri = request.getRequestURI();
        String method = request.getMethod();

        log.warn("Intento de acceso no autorizado: {} {} - Razón: {}", method, uri, ex.getMessage());

        String message = determineAuthMessage(ex, request);

        return ResponseEntity
                .status(HttpStatus.UNAUTHORIZED)
                .body(ApiResponse.error(
                        HttpStatus.UNAUTHORIZED.value(),
                        ApiResponse.ResponseCode.UNAUTHORIZED,
                        message
                ));
    }

    /**
     * More specific than AuthenticationException, so Spring routes bad credentials here with a
     * fixed message instead of the header-based one.
     */
    @ExceptionHandler(BadCredentialsException.class)
    public ResponseEntity<ApiResponse<Object>> handleBadCredentials(
            BadCredentialsException ex, HttpServletRequest request) {

        log.warn("Credenciales inválidas en: {}", request.getRequestURI());

        return ResponseEntity
                .status(HttpStatus.UNAUTHORIZED)
                .body(ApiResponse.error(
                        HttpStatus.UNAUTHORIZED.value(),
                        ApiResponse.ResponseCode.UNAUTHORIZED,
                        "Credenciales inválidas. Verifique su API Key."
                ));
    }

    /**
     * Also a subtype of AuthenticationException, handled separately so the client is told that
     * credentials are required, not that they are wrong.
     */
    @ExceptionHandler(InsufficientAuthenticationException.class)
    public ResponseEntity<ApiResponse<Object>> handleInsufficientAuth(
            InsufficientAuthenticationException ex, HttpServletRequest request) {

        log.warn("Autenticación insuficiente para: {}", request.getRequestURI());

        return ResponseEntity
                .status(HttpStatus.UNAUTHORIZED)
                .body(ApiResponse.error(
                        HttpStatus.UNAUTHORIZED.value(),
                        ApiResponse.ResponseCode.UNAUTHORIZED,
                        "Se requiere autenticación. Proporcione un API Key válido."
                ));
    }

    /**
     * Gives 403, unlike the 401 handlers above: the request was authenticated but lacked
     * permission.
     */
    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<ApiResponse<Object>> handleAccessDenied(
            AccessDeniedException ex, HttpServletRequest request) {

        String uri = request.getRequestURI();
        log.warn("Acceso denegado a: {} - Usuario sin permisos suficientes", uri);

        return ResponseEntity
                .status(HttpStatus.FORBIDDEN)
                .body(ApiResponse.error(
                        HttpStatus.FORBIDDEN.value(),
                        ApiResponse.ResponseCode.FORBIDDEN,
                        "Acceso denegado. No tiene permisos para acceder a este recurso."
                ));
    }

    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public ResponseEntity<ApiResponse<Object>> handleUnsupportedMediaType(
            HttpMediaTypeNotSupportedException ex) {

        // getContentType is what the request declared. For application/xml against a supported
        // list of application/json, the message reads: El tipo de contenido 'application/xml' no
        // está soportado. Se permiten: application/json.
        MediaType received = ex.getContentType();
        List<String> supported = ex.getSupportedMediaTypes().stream()
                .map(MimeType::toString)
                .collect(Collectors.toList());

        log.warn("Content-Type no soportado: {}. Permitidos: {}", received, supported);

        String msg = String.format(
                "El tipo de contenido '%s' no está soportado. Se permiten: %s",
                received, String.join(", ", supported)
        );

        return ResponseEntity
                .status(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
                .body(ApiResponse.error(
                        HttpStatus.UNSUPPORTED_MEDIA_TYPE.value(),
                        ApiResponse.ResponseCode.UNSUPPORTED_MEDIA_TYPE,
                        msg
                ));
    }

    /**
     * Status comes from the exception itself. TemplateNotFoundException("abc") gives 404 with
     * Template with ID abc not found. The response code is always ERROR, whatever the status.
     */
    @ExceptionHandler(CustomException.class)
    public ResponseEntity<ApiResponse<Object>> handleCustomException(CustomException ex) {
        log.error("CustomException lanzada: {}", ex.getMessage());

        return ResponseEntity
                .status(ex.getHttpStatus())
                .body(ApiResponse.error(
                        ex.getHttpStatus().value(),
                        ApiResponse.ResponseCode.ERROR,
                        ex.getMessage()
                ));
    }

    @ExceptionHandler(MissingServletRequestParameterException.class)
    public ResponseEntity<ApiResponse<Object>> handleMissingParam(
            MissingServletRequestParameterException ex) {

        // For a missing page parameter the body message is: El parámetro 'page' es obligatorio.
        String name = ex.getParameterName();
        String msg = String.format("El parámetro '%s' es obligatorio.", name);
        log.warn("Parámetro faltante en petición: {}", name);

        return ResponseEntity
                .badRequest()
                .body(ApiResponse.error(
                        HttpStatus.BAD_REQUEST.value(),
                        ApiResponse.ResponseCode.BAD_REQUEST,
                        msg
                ));
    }

    @ExceptionHandler(DataIntegrityViolationException.class)
    public ResponseEntity<ApiResponse<Object>> handleDuplicateKey(
            DataIntegrityViolationException ex) {

        // The exception is the trailing argument after the single placeholder, so SLF4J logs its
        // stack trace. The raw database text stays in the log; the client gets only the resolver's
        // message.
        log.error("Violación de integridad, detalle BD: {}", ex.getMostSpecificCause().getMessage(), ex);

        // The status is 409 for every integrity violation; only the message text varies with the
        // constraint found.
        String userMsg = duplicateKeyResolver.resolve(ex);

        return ResponseEntity
                .status(HttpStatus.CONFLICT)
                .body(ApiResponse.error(
                        HttpStatus.CONFLICT.value(),
                        ApiResponse.ResponseCode.DUPLICATE_REFERENCE_FORM,
                        userMsg
                ));
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ApiResponse<Object>> handleBadRequest(IllegalArgumentException ex) {

        // The exception message goes back to the client behind a BadRequest: prefix. Subclasses
        // such as NumberFormatException land here too.
        String msg = "BadRequest: " + ex.getMessage();
        log.warn("Argumento ilegal: {}", ex.getMessage());

        return ResponseEntity
                .status(HttpStatus.BAD_REQUEST)
                .body(ApiResponse.error(
                        HttpStatus.BAD_REQUEST.value(),
                        ApiResponse.ResponseCode.BAD_REQUEST,
                        msg
                ));
    }

    @ExceptionHandler(NoHandlerFoundException.class)
    public ResponseEntity<ApiResponse<Object>> handleNoHandler(NoHandlerFoundException ex) {

        // Uses the URL carried by the exception, while the static-resource handler below reads the
        // URI from the request.
        String path = ex.getRequestURL();
        String msg = "Ruta no encontrada: " + path;
        log.warn("Ruta no encontrada: {}", path);

        return ResponseEntity
                .status(HttpStatus.NOT_FOUND)
                .body(ApiResponse.error(
                        HttpStatus.NOT_FOUND.value(),
                        ApiResponse.ResponseCode.NOT_FOUND,
                        msg
                ));
    }

    @ExceptionHandler(NoResourceFoundException.class)
    public ResponseEntity<ApiResponse<Object>> handleNoResource(
            NoResourceFoundException ex,
            HttpServletRequest req) {

        String uri = req.getRequestURI();
        String msg = "Recurso estático no encontrado: " + uri;
        log.warn("Recurso no encontrado: {}", uri);

        return ResponseEntity
                .status(HttpStatus.NOT_FOUND)
                .body(ApiResponse.error(
                        HttpStatus.NOT_FOUND.value(),
                        ApiResponse.ResponseCode.NOT_FOUND,
                        msg
                ));
    }

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<ApiResponse<Object>> handleMethodNotSupported(
            HttpRequestMethodNotSupportedException ex,
            HttpServletRequest req) {

        // For DELETE /docs the message is: Método DELETE no permitido para: /docs.
        String uri = req.getRequestURI();
        String method = req.getMethod();
        String msg = String.format("Método %s no permitido para: %s", method, uri);
        log.warn("Método no soportado: {} {}", method, uri);

        return ResponseEntity
                .status(HttpStatus.METHOD_NOT_ALLOWED)
                .body(ApiResponse.error(
                        HttpStatus.METHOD_NOT_ALLOWED.value(),
                        ApiResponse.ResponseCode.METHOD_NOT_ALLOWED,
                        msg
                ));
    }

    /**
     * The only handler that adds extra data: a map whose details key holds the resolver's
     * field/message list. Its size is logged as the count of invalid entries.
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<ApiResponse<?>> handleValidation(MethodArgumentNotValidException ex) {
        List<Map<String, String>> details = validationResolver.resolve(ex);
        log.warn("Error de validación: {} campos inválidos", details.size());

        return ResponseEntity.badRequest()
                .body(ApiResponse.error(
                        HttpStatus.BAD_REQUEST.value(),
                        ApiResponse.ResponseCode.VALIDATION_ERROR,
                        "Error de validación de entrada: campos inválidos o faltantes.",
                        Map.of("details", details)
                ));
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<ApiResponse<Object>> handleBadJson(HttpMessageNotReadableException ex) {
        // The parser's message is only logged; the client gets a fixed text under the same
        // VALIDATION_ERROR code as bean validation, with no details.
        log.warn("JSON inválido recibido: {}", ex.getMessage());

        return ResponseEntity
                .badRequest()
                .body(ApiResponse.error(
                        HttpStatus.BAD_REQUEST.value(),
                        ApiResponse.ResponseCode.VALIDATION_ERROR,
                        "JSON inválido o no legible"
                ));
    }

    /**
     * Catch-all: the full stack trace is logged and the client gets a fixed 500 text, so no
     * internal detail is returned.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<ApiResponse<Object>> handleGeneric(Exception ex) {
        log.error("Error no controlado en la petición", ex);

        return ResponseEntity
                .status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(ApiResponse.error(
                        HttpStatus.INTERNAL_SERVER_ERROR.value(),
                        ApiResponse.ResponseCode.ERROR,
                        "Error interno del servidor"
                ));
    }

    /**
     * The checks run in order. A non-blank X-API-KEY wins even if a Bearer token is also present.
     * An X-API-KEY of only spaces trims to empty and is skipped. The Bearer prefix check is
     * case-sensitive, so "bearer x" falls through to the default message.
     */
    private String determineAuthMessage(AuthenticationException ex, HttpServletRequest request) {
        String apiKeyHeader = request.getHeader("X-API-KEY");
        String authHeader = request.getHeader("Authorization");

        if (apiKeyHeader != null && !apiKeyHeader.trim().isEmpty()) {
            return "API Key inválido. Verifique el valor del header X-API-KEY.";
        }

        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            return "Token JWT inválido o expirado. Obtenga un nuevo token de Keycloak.";
        }

        return "Autenticación requerida. Proporcione un API Key válido.";
    }
}
