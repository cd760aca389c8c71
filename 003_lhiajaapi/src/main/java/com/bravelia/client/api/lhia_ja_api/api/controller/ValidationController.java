package com.bravelia.client.api.lhia_ja_api.api.controller;

import com.bravelia.client.api.lhia_ja_api.api.dto.AnalysisResponseDTO;
import com.bravelia.client.api.lhia_ja_api.api.dto.ValidateRequestDTO;
import com.bravelia.client.api.lhia_ja_api.api.facade.ValidationFacade;
import com.bravelia.client.api.lhia_ja_api.config.ApiResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controlador para la validación y consulta de análisis.
 * <p>
 * Expone endpoints REST relacionados con la validación
 * de archivos y la recuperación de análisis previos.
 */
@RequiredArgsConstructor
@Tag(name = "Validations", description = "Validación de Planilla (ja v1.0)")
@RestController
@RequestMapping("/validations")
public class ValidationController {

    /**
     * Set once by the generated constructor, because the field is final.
     */
    private final ValidationFacade validationFacade;

    /**
     * Valida un archivo recibido en Base64.
     *
     * @param request Objeto {@link ValidateRequestDTO} con el contenido y metadatos del archivo
     * @return {@link ResponseEntity} con el resultado del análisis
     */
    @Operation(
            summary = "Validar Planilla PDF o imagen",
            description = "Recibe una planilla en Base64 y devuelve el resultado del análisis."
    )
    @PostMapping(value = "/validate", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ApiResponse<AnalysisResponseDTO>> validate(
            @RequestBody(
                    description = "Payload con Base64 del archivo y metadatos necesarios para la validación",
                    required = true,
                    content = @Content(schema = @Schema(implementation = ValidateRequestDTO.class))
            ) @Valid @org.springframework.web.bind.annotation.RequestBody ValidateRequestDTO request
    ) {
        // The Swagger @RequestBody only documents the payload, while the Spring @RequestBody does
        // the binding. @Valid runs bean validation before this line, so a payload that fails its
        // constraints never reaches the facade. The facade builds the whole ResponseEntity, and
        // this method adds nothing to it.
        return validationFacade.validate(request);
    }

    /**
     * Recupera el análisis asociado a una referencia de formulario.
     *
     * @param referenceForm Referencia única del formulario
     * @return {@link ResponseEntity} con el análisis correspondiente
     */
    @Operation(
            summary = "Obtener análisis por referencia",
            description = "Devuelve el análisis ya realizado para la referencia proporcionada."
    )
    @GetMapping(value = "/{referenceForm}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ApiResponse<AnalysisResponseDTO>> findById(
            @Parameter(description = "Referencia única del formulario a consultar", example = "RF-2025-00012", required = true)
            @PathVariable("referenceForm") String referenceForm
    ) {
        // The reference is passed through as received, with no format check here; the example
        // value is documentation only. Only GET maps to this path, so a GET to
        // /validations/validate is read as the reference "validate".
        return validationFacade.getByReferenceForm(referenceForm);
    }

}
