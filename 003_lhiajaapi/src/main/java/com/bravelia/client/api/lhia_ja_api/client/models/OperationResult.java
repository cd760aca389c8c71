package com.bravelia.client.api.lhia_ja_api.client.models;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Resultado de una llamada al modelo: el contenido de la respuesta o el mensaje del fallo.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class OperationResult {

    private final String content;
    private final String message;

    public static OperationResult success(String content) {
        return new OperationResult(content, null);
    }

    public static OperationResult failure(String message) {
        return new OperationResult(null, message);
    }
}
