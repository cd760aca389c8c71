/*
 * JPA entity for t_documento: a named text document inside one TCarpeta, with an optional
 * embedding and url and a set of role names. A name may appear only once per carpeta, enforced by
 * uq_documento_carpeta_nombre. Creation and update times are set by Spring's auditing listener.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.entity;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

@Entity
@Table(name = "t_documento", uniqueConstraints = @UniqueConstraint(name = "uq_documento_carpeta_nombre", columnNames = {
        "carpeta_id", "nombre" }))
@Getter
@Setter
@EntityListeners(AuditingEntityListener.class)
public class TDocumento {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Must be set before saving, as carpeta_id is non-null; keep it in step with the parent's
    // documentos list.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "carpeta_id", nullable = false)
    private TCarpeta carpeta;

    @Column(name = "nombre", nullable = false)
    private String nombre;

    @Column(name = "contenido_texto", nullable = false, columnDefinition = "TEXT")
    private String contenidoTexto;

    // Stored as TEXT and nullable, so a document can be saved before any embedding exists.
    @Column(name = "embedding", columnDefinition = "TEXT")
    private String embedding;

    @Column(name = "url")
    private String url;

    // Role names live in t_documento_rol keyed by documento_id and load eagerly with every
    // document; the Set drops duplicate names.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "t_documento_rol", joinColumns = @JoinColumn(name = "documento_id"))
    @Column(name = "rol", nullable = false)
    private Set<String> roles = new HashSet<>();

    @CreatedDate
    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;

    @LastModifiedDate
    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;
}
