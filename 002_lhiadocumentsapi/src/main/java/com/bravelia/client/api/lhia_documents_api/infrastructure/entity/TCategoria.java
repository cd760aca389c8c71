/*
 * Maps t_categoria: each named category belongs to exactly one TEntidad, and TItem rows point back
 * to it.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Categoría de una entidad en la ingesta de documentos (entidad > categoría > item > detalle).
 */
@Entity
@Table(name = "t_categoria")
@Getter
@Setter
public class TCategoria {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The entidad_id column is required, and the owning entity is loaded only when it is first
     * accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "entidad_id", nullable = false)
    private TEntidad entidad;

    /**
     * No uniqueness is declared, so two categories may share a name.
     */
    @Column(name = "nombre", nullable = false)
    private String nombre;
}
