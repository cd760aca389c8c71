/*
 * Maps t_entidad, the top of the chain: TCategoria rows reference it, and it lists its TCarpeta
 * rows.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Empresa (entidad) dueña de las carpetas de conocimiento; el nombre es único.
 */
@Entity
@Table(name = "t_entidad")
@Getter
@Setter
public class TEntidad {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The unique constraint makes a second row with the same nombre fail in the database.
     */
    @Column(name = "nombre", nullable = false, unique = true)
    private String nombre;

    /**
     * With mappedBy, the foreign key belongs to TCarpeta.entidad, so editing only this list writes
     * nothing. The list starts empty, so it is never null on a new instance.
     */
    @OneToMany(mappedBy = "entidad")
    private List<TCarpeta> carpetas = new ArrayList<>();
}
