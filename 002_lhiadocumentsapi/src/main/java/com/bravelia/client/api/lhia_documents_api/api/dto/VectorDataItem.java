package com.bravelia.client.api.lhia_documents_api.api.dto;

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

    private String chunkRef;

    private Long documentId;

}
