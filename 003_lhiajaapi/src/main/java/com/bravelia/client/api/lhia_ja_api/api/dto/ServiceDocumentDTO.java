/*
 * Holds the document fields that ValidationFacade parses from the model's JSON reply. Jackson maps
 * the snake_case keys onto camelCase fields, and Lombok @Data supplies the accessors, equals,
 * hashCode and toString.
 */
package com.bravelia.client.api.lhia_ja_api.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;

import lombok.Data;

@Data
public class ServiceDocumentDTO {

    @JsonProperty("full_name_holder")
    private String fullNameHolder;

    @JsonProperty("value_document")
    private String valueDocument;

    @JsonProperty("contract_number")
    private String contractNumber;

    /**
     * The issue date must arrive as a day-month-year string, so 05-03-2024 reads as 5 March 2024,
     * and a string in another layout cannot be read into this field.
     */
    @JsonProperty("issue_date")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy")
    private LocalDate issueDate;

    private String provider;

    @JsonProperty("service_address")
    private String serviceAddress;

    @JsonProperty("form_address")
    private String formAddress;

    /**
     * These scores are primitive ints, so a key missing from the reply leaves 0 rather than null.
     */
    @JsonProperty("ocr_confidence_address")
    private int ocrConfidenceAddress;

    @JsonProperty("semantic_similarity_address")
    private int semanticSimilarityAddress;

    @JsonProperty("address_score")
    private int addressScore;

}
