/*
 * JPA entity for t_carpeta: a named folder belonging to one TEntidad and owning its TDocumento
 * rows. The pair entidad_id and nombre is unique, so saving a duplicate name under one entidad
 * fails at the database. Timestamps come from Spring's auditing listener.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

@Entity
@Table(name = "t_carpeta", uniqueConstraints = @UniqueConstraint(name = "uq_carpeta_entidad_nombre", columnNames = {
        "entidad_id", "nombre" }))
@Getter
@Setter
@EntityListeners(AuditingEntityListener.class)
public class TCarpeta {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Lazy, so the entidad loads only on first access, which needs an open persistence session.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "entidad_id", nullable = false)
    private TEntidad entidad;

    @Column(name = "nombre", nullable = false)
    private String nombre;

    // Mapped by TDocumento.carpeta, so that field decides the foreign key. Cascade and orphan
    // removal make saves and deletes reach the documents, and dropping one from this list deletes
    // its row. BatchSize loads the lists for up to 50 folders per query.
    @OneToMany(mappedBy = "carpeta", cascade = CascadeType.ALL, orphanRemoval = true)
    @BatchSize(size = 50)
    private List<TDocumento> documentos = new ArrayList<>();

    @CreatedDate
    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;

    @LastModifiedDate
    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;
}
