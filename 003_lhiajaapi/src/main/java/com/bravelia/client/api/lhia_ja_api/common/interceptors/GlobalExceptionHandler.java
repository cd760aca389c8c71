/*
 * Turns exceptions that escape controllers into ApiResponse error bodies with a matching HTTP
 * status, so every failure has the same JSON shape. Spring picks the handler whose declared type
 * is nearest to the thrown exception, so a TemplateNotFoundException is handled as a
 * ResourceNotFoundException. The Exception handler gets only what nothing more specific matches.
 * Domain validation and PDF or image problems become 400, persistence conflicts and integrity
 * violations 409, missing resources and routes 404, unsupported methods 405, and anything else
 * 500.
 */
package com.bravelia.client.api.lhia_ja_api.common.interceptors;

import com.bravelia.client.api.lhia_ja_api.common.exceptions.AnalysisPersistenceException;
import com.bravelia.client.api.lhia_ja_api.common.exceptions.DuplicateReferenceFormException;
import com.bravelia.client.api.lhia_ja_api.common.exceptions.InvalidImageException;
import com.bravelia.client.api.lhia_ja_api.common.exceptions.PdfConversionException;
import com.bravelia.client.api.lhia_ja_api.common.exceptions.ResourceNotFoundException;
import com.bravelia.client.api.lhia_ja_api.common.exceptions.SinglePagePdfRequiredException;
import com.bravelia.client.api.lhia_ja_api.common.exceptions.ValidationException;
import com.bravelia.client.api.lhia_ja_api.config.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

@RestControllerAdvice
@Slf4j
public class GlobalExceptionHandler {

    /**
     * The exception's own message is sent to the client as is, with code VALIDATION_ERROR.
     */
    @ExceptionHandler(ValidationException.class)
    public ResponseEntity<ApiResponse<Object>> handleValidationException(ValidationException ex) {
        log.warn("Fallo de validación: {}", ex.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ApiResponse.error(
                        HttpStatus.BAD_REQUEST.value(),
                        ApiResponse.ResponseCode.VALIDATION_ERROR,
                        ex.getMessage()));
    }

    /**
     * Answers 409 but with the generic ERROR code rather than a dedicated one.
     */
    @ExceptionHandler(AnalysisPersistenceException.class)
    public ResponseEntity<ApiResponse<Object>> handleAnalysisPersistence(AnalysisPersistenceException ex) {
        log.warn("Falló persistencia de análisis: {}", ex.getMessage());
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(ApiResponse.error(
                        HttpStatus.CONFLICT.value(),
                        ApiResponse.ResponseCode.ERROR,
                        ex.getMessage()
                ));
    }

    /**
     * Same 400 VALIDATION_ERROR shape as the PDF handlers below; the exception message is echoed.
     */
    @ExceptionHandler(InvalidImageException.class)
    public ResponseEntity<ApiResponse<Object>> handleInvalidImage(InvalidImageException ex) {
        log.warn("Archivo no es imagen válida: {}", ex.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ApiResponse.error(
                        HttpStatus.BAD_REQUEST.value(),
                        ApiResponse.ResponseCode.VALIDATION_ERROR,
                        ex.getMessage()));
    }

    @ExceptionHandler(PdfConversionException.class)
    public ResponseEntity<ApiResponse<Object>> handlePdfConversion(PdfConversionException ex) {
        log.warn("Error de conversión de PDF: {}", ex.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ApiResponse.error(
                        HttpStatus.BAD_REQUEST.value(),
                        ApiResponse.ResponseCode.VALIDATION_ERROR,
                        ex.getMessage()));
    }

    /**
     * The echoed message carries the page count, so a three-page upload reports "se han detectado
     * 3 páginas".
     */
    @ExceptionHandler(SinglePagePdfRequiredException.class)
    public ResponseEntity<ApiResponse<Object>> handlePdfPageError(SinglePagePdfRequiredException ex) {
        log.warn("PDF inválido: {}", ex.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ApiResponse.error(
                        HttpStatus.BAD_REQUEST.value(),
                        ApiResponse.ResponseCode.VALIDATION_ERROR,
                        ex.getMessage()));
    }

    /**
     * Also receives subclasses such as TemplateNotFoundException; the status sent is the one set
     * on this ResponseEntity, which is 404 like the class annotation.
     */
    @ExceptionHandler(ResourceNotFoundException.class)
    public ResponseEntity<ApiResponse<Object>> handleResourceNotFound(ResourceNotFoundException ex) {
        log.warn("Recurso no encontrado: {}", ex.getMessage());
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                ApiResponse.error(
                        HttpStatus.NOT_FOUND.value(),
                        ApiResponse.ResponseCode.RESOURCE_NOT_FOUND,
                        ex.getMessage()
                )
        );
    }

    /**
     * 409 DUPLICATE_REFERENCE_FORM. The facade raises it for the reference's unique key only; other
     * integrity violations go to the handler below.
     */
    @ExceptionHandler(DuplicateReferenceFormException.class)
    public ResponseEntity<ApiResponse<Object>> handleDuplicateReference(DuplicateReferenceFormException ex) {
        // The message passes to the client unchanged, and nothing is logged here.
        var msg = ex.getMessage();
        return ResponseEntity.status(HttpStatus.CONFLICT).body(
                ApiResponse.error(
                        HttpStatus.CONFLICT.value(),
                        ApiResponse.ResponseCode.DUPLICATE_REFERENCE_FORM,
                        msg
                )
        );
    }

    /**
     * Subclasses such as DuplicateKeyException also land here unless a more specific handler
     * matches them first.
     */
    @ExceptionHandler(DataIntegrityViolationException.class)
    public ResponseEntity<ApiResponse<Object>> handleDuplicateKey(DataIntegrityViolationException ex) {
        // getMostSpecificCause returns the deepest cause, or the exception itself when there is
        // none; the database message is only logged.
        String detail = ex.getMostSpecificCause().getMessage();
        log.warn("Violación de integridad: {}", detail);
        // Clients always get this fixed text, whatever constraint failed.
        String msg = "No se pudo guardar: los datos no cumplen las restricciones de la base de datos.";

        return ResponseEntity.status(HttpStatus.CONFLICT).body(
                ApiResponse.error(
                        HttpStatus.CONFLICT.value(),
                        ApiResponse.ResponseCode.ERROR,
                        msg
                )
        );
    }

    /**
     * Catches any IllegalArgumentException, including ones thrown by libraries; a null message
     * yields "BadRequest: null".
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ApiResponse<Object>> handleBadRequest(IllegalArgumentException ex) {
        var msg = "BadRequest: " + ex.getMessage();
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                ApiResponse.error(
                        HttpStatus.BAD_REQUEST.value(),
                        ApiResponse.ResponseCode.BAD_REQUEST,
                        msg
                )
        );
    }

    /**
     * Echoes the path the dispatcher could not map, with code NOT_FOUND, which is distinct from
     * the RESOURCE_NOT_FOUND code used for domain lookups.
     */
    @ExceptionHandler(NoHandlerFoundException.class)
    public ResponseEntity<ApiResponse<Object>> handleNoHandler(NoHandlerFoundException ex) {
        String path = ex.getRequestURL();
        String msg = "Ruta no encontrada: " + path;

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                ApiResponse.error(
                        HttpStatus.NOT_FOUND.value(),
                        ApiResponse.ResponseCode.NOT_FOUND,
                        msg
                )
        );
    }

    @ExceptionHandler(NoResourceFoundException.class)
    public ResponseEntity<ApiResponse<Object>> handleNoResource(NoResourceFoundException ex, HttpServletRequest req) {

        // The path comes from the injected servlet request rather than from the exception.
        String uri = req.getRequestURI();
        String msg = "Recurso estático no encontrado: " + uri;

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                ApiResponse.error(
                        HttpStatus.NOT_FOUND.value(),
                        ApiResponse.ResponseCode.NOT_FOUND,
                        msg
                )
        );
    }

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<ApiResponse<Object>> handleMethodNotSupported(
            HttpRequestMethodNotSupportedException ex,
            HttpServletRequest req) {

        String uri = req.getRequestURI();
        String msg = "Método no permitido para: " + uri;

        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body(
                ApiResponse.error(
                        405,
                        ApiResponse.ResponseCode.METHOD_NOT_ALLOWED,
                        msg
                )
        );
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<ApiResponse<?>> handleValidation(MethodArgumentNotValidException ex) {

        // Field errors come first, then object-level errors, whose object name fills the field
        // slot. For example, a blank name and a bad email give two {field, message} entries under
        // "details".
        List<Map<String, String>> details = new ArrayList<>();

        ex.getBindingResult().getFieldErrors().forEach(fe ->
                details.add(Map.of("field", fe.getField(), "message", fe.getDefaultMessage()))
        );

        ex.getBindingResult().getGlobalErrors().forEach(ge ->
                details.add(Map.of("field", ge.getObjectName(), "message", ge.getDefaultMessage()))
        );

        return ResponseEntity.badRequest().body(
                ApiResponse.error(
                        400,
                        ApiResponse.ResponseCode.VALIDATION_ERROR,
                        "Error de validación de entrada: campos inválidos o faltantes.",
                        Map.of("details", details)
                )
        );
    }

    /**
     * Covers malformed JSON and values of the wrong type. The parser's detail is neither logged
     * nor returned, only this fixed text.
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<ApiResponse<Object>> handleBadJson(HttpMessageNotReadableException ex) {
        return ResponseEntity.badRequest().body(
                ApiResponse.error(
                        400,
                        ApiResponse.ResponseCode.VALIDATION_ERROR,
                        "JSON inválido o no legible"
                )
        );
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<ApiResponse<Object>> handleGeneric(Exception ex) {
        // Only this fallback logs the full stack trace; the client sees just a generic 500
        // message.
        log.error("Error no controlado en la petición", ex);

        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                ApiResponse.error(
                        500,
                        ApiResponse.ResponseCode.ERROR,
                        "Error interno del servidor"
                )
        );
    }
}
