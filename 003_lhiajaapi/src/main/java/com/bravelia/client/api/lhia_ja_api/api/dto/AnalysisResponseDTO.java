package com.bravelia.client.api.lhia_ja_api.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * Respuesta del análisis de comprobante de servicio.
 * <p>
 * Contiene el estado del análisis, datos extraídos del documento
 * y métricas de validación de la dirección.
 */
@Data
@Schema(name = "AnalysisResponse", description = "Respuesta del análisis de comprobante")
public class AnalysisResponseDTO {

    /** Estado del análisis calculado según score. */
    @Schema(description = "Estado del análisis según score", example = "APROBADO_AUTO")
    private AnalysisStatus status;

    /** Dirección extraída desde el formulario. */
    @Schema(description = "Dirección extraída del formulario", example = "Av. Principal 123")
    private String formAddress;

    /** Referencia única del formulario. */
    @Schema(description = "Referencia única del formulario", example = "RF-2025-000123")
    private String referenceForm;

    /** Fecha y hora en que se realizó el análisis. */
    @Schema(description = "Fecha y hora en que se realizó el análisis", example = "2025-09-17T12:34:56")
    private LocalDateTime analyzedAt;

    /** Datos extraídos por OCR del documento analizado. */
    @Schema(description = "Datos extraídos por OCR del documento")
    private DocumentOcrDTO documentOcr;

    /** Métricas de validación de la dirección. */
    @Schema(description = "Métricas de validación de la dirección")
    private AnalyzedAddressDTO analyzedAddress;

    /**
     * The texts listed for each status are documentation only. Nothing in this class ties
     * observation to status, so the two can disagree.
     */
    @Schema(description = "Observación adicional según el estado del análisis. Por ejemplo:\n" +
            "- APROBADO_AUTO: \"Documento aprobado automáticamente: no se requiere intervención manual.\"\n" +
            "- REQUIERE_REVISION: \"El score de dirección requiere revisión manual.\"\n" +
            "- NO_VALIDO: \"No se trata de un documento de servicio básico.\"",
            example = "Documento aprobado automáticamente: no se requiere intervención manual.")
    private String observation;
    /**
     * Posibles estados del análisis.
     */
    public enum AnalysisStatus {
        /** Validación aprobada automáticamente. */
        APROBADO_AUTO,
        /** Validación requiere revisión manual. */
        REQUIERE_REVISION,
        /** Validación no válida. */
        NO_VALIDO
    }

    /**
     * Datos OCR extraídos del documento.
     */
    @Data
    @Schema(name = "DocumentOcr", description = "Datos OCR del documento")
    public static class DocumentOcrDTO {
        @Schema(description = "Proveedor del comprobante", example = "BancoXYZ")
        private String provider;

        @Schema(description = "Titular del comprobante", example = "Juan Pérez")
        private String fullNameHolder;

        @Schema(description = "Número de contrato", example = "CN-2025-0001")
        private String contractNumber;

        /**
         * Spring Boot's default Jackson setup writes LocalDate as an ISO string such as
         * "2025-09-01", not as a timestamp.
         */
        @Schema(description = "Fecha de emisión del documento", example = "2025-09-01")
        private LocalDate issueDate;

        /**
         * BigDecimal keeps the exact decimal and its scale, so 1500.75 is not rounded the way a
         * double could be.
         */
        @Schema(description = "Valor total del documento", example = "1500.75")
        private BigDecimal valueDocument;

        @Schema(description = "Dirección registrada en el servicio", example = "Cra 50 #12-34")
        private String serviceAddress;
    }

    /**
     * Métricas y resultados de validación de la dirección.
     */
    @Data
    @Schema(name = "AnalyzedAddress", description = "Resultados del análisis de la dirección")
    public static class AnalyzedAddressDTO {
        /**
         * Boxed Integer, so the value is null when absent. The 0 to 100 percentage range is
         * documented but not enforced here.
         */
        @Schema(description = "Nivel de confianza del OCR sobre la dirección (%)", example = "92")
        private Integer ocrConfidenceAddress;

        @Schema(description = "Similitud semántica calculada (%)", example = "89")
        private Integer semanticSimilarityAddress;

        /**
         * A separate value that this class does not compute. In the example, 90 sits between 92
         * and 89, but no formula links the three.
         */
        @Schema(description = "Puntuación global de la dirección", example = "90")
        private Integer addressScore;
    }
}
