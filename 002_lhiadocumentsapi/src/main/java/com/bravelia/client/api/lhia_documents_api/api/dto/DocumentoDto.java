/*
 * Request body for ingest: entity, category and item names that place the content, plus the text
 * that is stored and embedded.
 */
package com.bravelia.client.api.lhia_documents_api.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentoDto {
    private String entidad;
    private String categoria;
    private String item;
    private String contenido;
}
