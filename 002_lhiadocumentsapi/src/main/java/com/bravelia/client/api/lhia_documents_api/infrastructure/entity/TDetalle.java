/*
 * Maps t_detalle: each row hangs from one TItem and holds its free text together with an optional
 * serialized vector.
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
 * Contenido de un item con su embedding guardado como texto ("[0.1, 0.2, ...]").
 */
@Entity
@Table(name = "t_detalle")
@Getter
@Setter
public class TDetalle {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The item_id column is required, and the parent item is loaded lazily on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "item_id", nullable = false)
    private TItem item;

    /**
     * A TEXT column, so the content is not capped by a varchar length; it can never be null.
     */
    @Column(name = "contenido_texto", nullable = false, columnDefinition = "TEXT")
    private String contenidoTexto;

    /**
     * This column is nullable, so a detalle can be stored before or without an embedding.
     */
    @Column(name = "embedding", columnDefinition = "TEXT")
    private String embedding;
}
