/*
 * Holds one search hit for the response body. Its score and text fields match the columns that
 * Neo4jVectorClient.searchKnowledge returns, while the product fields are dropped from JSON when
 * null. Lombok supplies a builder along with both constructors.
 */
package com.bravelia.client.api.lhia_documents_api.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VectorDataItem {

    private Double score;

    private String contenido;

    private String categoria;

    private String item;

    private String url;

    /**
     * Chunk key in the form documentId_chunk_index, as built by saveChunk. Nodes written by
     * saveKnowledge have no such property, so for them it stays null.
     */
    private String chunkRef;

    /**
     * Id of the source document, set only on chunk nodes. Nodes stored by postgresId leave it
     * null.
     */
    private Long documentId;

    // Campos de producto (ProductMapper); la búsqueda de conocimiento no los llena y no se envían
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String marca;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String titulo;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String skuId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String descripcion;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Double precioContado;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String cuotaResumen;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String imageUrl;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String productUrl;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String especificaciones;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean inStock;

}
