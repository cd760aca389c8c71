package com.bravelia.client.api.lhia_ja_api.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Tipos de archivo soportados en las operaciones de validación.
 */
@Schema(description = "Tipos de archivo soportados")
public enum FileType {
    /** Documento en formato PDF. */
    PDF,

    /** Imagen en formato JPG. */
    JPG,

    /** Imagen en formato PNG. */
    PNG,

    /** Imagen en formato JPEG. */
    JPEG
}
