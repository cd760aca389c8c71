package com.bravelia.client.api.lhia_ja_api.api.controller;

import com.bravelia.client.api.lhia_ja_api.infrastructure.service.FileContentService;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controlador para la gestión de archivos.
 * <p>
 * Expone endpoints REST para consultar el contenido de archivos
 * almacenados en el sistema como {@code byte[]}.
 */
@Hidden
@RequiredArgsConstructor
@RestController
@RequestMapping("file-content")
public class FileContentController {

    private final FileContentService fileContentService;

    /**
     * Recupera un archivo por su identificador.
     *
     * @param fileId identificador del archivo en formato UUID
     * @return {@link ResponseEntity} con el contenido del archivo en bytes
     */
    @GetMapping("assets/{fileId:.+}")
    public ResponseEntity<byte[]> getFileById(@PathVariable String fileId) {
        // The pattern {fileId:.+} keeps dots inside the path segment. Any value that is not a
        // valid UUID makes fromString throw IllegalArgumentException, so the service is never
        // called.
        UUID id = UUID.fromString(fileId);
        // Status, headers and body all come from the service unchanged.
        return fileContentService.getByteFileById(id);
    }


}
