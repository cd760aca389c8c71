package com.bravelia.client.api.lhia_ja_api.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

/**
 * Información del socio asociado a la solicitud.
 * <p>
 * Contiene los datos básicos de identificación y contacto.
 */
@Schema(name = "PartnerDTO", description = "Datos del socio")
public record PartnerDTO(
        /** Nombre completo del socio. */
        @Schema(description = "Nombre completo del socio", example = "JUAN PEREZ LOPEZ")
        @NotBlank @Size(min = 5, max = 120) String fullName,

        /** Número de identificación (cédula/RUC). */
        @Schema(description = "Número de identificación (cédula/RUC)", example = "0923456789")
        @NotBlank @Pattern(regexp = "\\d{10,13}") String idNumber,

        /** Correo electrónico opcional. */
        @Schema(description = "Correo electrónico (opcional)", example = "juan.perez@example.com")
        @Email @Size(max = 120) String email,

        /** Teléfono de contacto opcional. */
        @Schema(description = "Teléfono de contacto (opcional)", example = "+593987654321")
        @Pattern(regexp = "^\\+?\\d{7,15}$") String phone
) {}
