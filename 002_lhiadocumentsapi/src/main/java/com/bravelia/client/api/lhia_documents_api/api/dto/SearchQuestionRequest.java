/*
 * Carries one semantic search request: a non-blank question and entity, an optional role used as a
 * filter, and a result count from 1 to 10 that defaults to 3.
 */
package com.bravelia.client.api.lhia_documents_api.api.dto;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class SearchQuestionRequest {

    @NotBlank(message = "La pregunta no puede estar vacía")
    private String question;

    @NotBlank(message = "La entidad es requerida")
    private String entidad;

    private String userRole; // Opcional para filtrar por rol

    @Min(value = 1, message = "topK debe ser al menos 1")
    @Max(value = 10, message = "topK no puede superar 10")
    private int topK = 3;

}
