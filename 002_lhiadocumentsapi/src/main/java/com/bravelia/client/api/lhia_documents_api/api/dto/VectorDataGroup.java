/*
 * Groups a list of VectorDataItem entries under one marca string; Lombok generates accessors, both
 * constructors and a builder.
 */
package com.bravelia.client.api.lhia_documents_api.api.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class VectorDataGroup {
    private String marca;
    private List<VectorDataItem> productos;
}
