/*
 * Lombok data carrier with builder and no-arg and all-arg constructors; snake_case fields yield
 * accessors such as getMensaje_publico and getPage_id.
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
public class KnowledgeItemDTO {
    private Long id;
    private String name;
    private String condicion;
    private String mensaje_publico;
    private String mensaje;
    private boolean activa;
    private String page_id;
    private String roles;
    private String url;

}
