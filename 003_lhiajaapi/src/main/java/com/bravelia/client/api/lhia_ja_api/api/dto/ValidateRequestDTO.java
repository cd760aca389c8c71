/*
 * Defines the body of a receipt validation request as a record with Bean Validation constraints.
 * Those constraints reject a missing partner, a blank or out-of-range address or reference, a null
 * file type and blank Base64 content. @Valid carries the checks into PartnerDTO, and the @Schema
 * annotations describe each field for the OpenAPI documentation.
 */
package com.bravelia.client.api.lhia_ja_api.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

/**
 * formAddress must be 5 to 500 characters and referenceForm 3 to 64, so a two-character reference
 * such as RF fails validation.
 */
@Schema(
        name = "ValidateRequestDTO",
        description = "Solicitud de validación de comprobante según especificación ja v1.0"
)
public record ValidateRequestDTO(
        @Schema(description = "Datos del socio que realiza la solicitud")
        @Valid @NotNull PartnerDTO partner,

        @Schema(description = "Dirección declarada en el formulario (sin normalizar)",
                example = "Av. 12 de Octubre y Av. Loja, Cuenca")
        @NotBlank @Size(min = 5, max = 500) String formAddress,

        @Schema(description = "Referencia del formulario previo (apertura de cuenta o crédito)",
                example = "RF-2025-000123")
        @NotBlank @Size(min = 3, max = 64) String referenceForm,

        @Schema(description = "Tipo de archivo cargado",
                example = "PNG",
                allowableValues = {"PDF", "JPG", "JPG", "PNG"})
        @NotNull FileType fileType,

        @Schema(description = "Archivo del comprobante codificado en Base64 (PDF 1 página, JPG o PNG)",
                example = "JVBERi0xLjQKJeLjz9MKMyAwIG9iago8PAov...")
        @NotBlank String fileBase64
) { }
