package com.bravelia.client.api.lhia_documents_api.config;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Envoltura común de las respuestas del API: estado HTTP, código, mensaje y datos.
 * Los campos nulos no se serializan.
 */
@Getter
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiResponse<T> {

    private final int status;
    private final ResponseCode code;
    private final String message;
    private final T data;

    public static <T> ApiResponse<T> ok(T data) {
        return new ApiResponse<>(200, ResponseCode.SUCCESS, null, data);
    }

    public static <T> ApiResponse<T> error(int status, ResponseCode code, String message) {
        return new ApiResponse<>(status, code, message, null);
    }

    /**
     * Los detalles (por ejemplo los errores de cada campo) viajan en {@code data}.
     */
    public static <T> ApiResponse<T> error(int status, ResponseCode code, String message, T details) {
        return new ApiResponse<>(status, code, message, details);
    }

    /**
     * Códigos de resultado del API.
     */
    public enum ResponseCode {
        SUCCESS,
        ERROR,
        BAD_REQUEST,
        VALIDATION_ERROR,
        UNAUTHORIZED,
        FORBIDDEN,
        NOT_FOUND,
        METHOD_NOT_ALLOWED,
        UNSUPPORTED_MEDIA_TYPE,
        DUPLICATE_REFERENCE_FORM
    }
}
