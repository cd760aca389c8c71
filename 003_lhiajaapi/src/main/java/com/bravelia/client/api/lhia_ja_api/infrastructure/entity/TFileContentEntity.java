/*
 * A JPA entity for the t_file_content table: one row per stored file, holding its raw bytes and
 * its type under a generated UUID key.
 */
package com.bravelia.client.api.lhia_ja_api.infrastructure.entity;

import com.bravelia.client.api.lhia_ja_api.api.dto.FileType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Contenido binario de un archivo cargado (la imagen comprimida de la validación).
 */
@Getter
@Setter
@Entity
@Table(name = "t_file_content")
public class TFileContentEntity {

    /**
     * The persistence provider assigns the id on persist, so it is null until the entity is saved.
     */
    @Id
    @GeneratedValue
    @Column(columnDefinition = "UUID")
    private UUID id;

    /**
     * Both columns are NOT NULL, so the bytes and the type must be set before saving.
     */
    @Column(name = "file_data", nullable = false)
    private byte[] fileData;

    /**
     * The enum is stored by its constant name, and the column holds 10 characters, so each
     * FileType name must fit in 10.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "file_type", nullable = false, length = 10)
    private FileType fileType;

}
