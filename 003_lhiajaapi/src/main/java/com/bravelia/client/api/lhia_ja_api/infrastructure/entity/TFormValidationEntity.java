/*
 * JPA entity for a submitted partner form, with its address and exactly one attached file, stored
 * in t_form_validation. Saving a new form also inserts its new file entity, and creation time is
 * stamped on insert.
 */
package com.bravelia.client.api.lhia_ja_api.infrastructure.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "t_form_validation")
public class TFormValidationEntity {

    @Id
    @GeneratedValue
    @Column(columnDefinition = "UUID")
    private UUID id;

    @Column(name = "partner_full_name", nullable = false, length = 100)
    private String partnerFullName;

    @Column(name = "partner_id_number", nullable = false, length = 10)
    private String partnerIdNumber;

    @Column(name = "partner_email", nullable = false, length = 255)
    private String partnerEmail;

    @Column(name = "partner_phone", nullable = false, length = 20)
    private String partnerPhone;

    @Column(name = "form_address", nullable = false)
    private String formAddress;

    /**
     * Unique, so a second form with the same reference fails with a constraint violation at flush.
     */
    @Column(name = "reference_form", nullable = false, unique = true, length = 50)
    private String referenceForm;

    /**
     * Only persist cascades, so merges do not reach the file. Orphan removal deletes the file row
     * when it is replaced or unset here, or when the form is removed. The file loads lazily.
     */
    @OneToOne(
            optional = false,
            cascade = CascadeType.PERSIST, // guarda la entidad de archivos al guardar validación
            orphanRemoval = true,
            fetch = FetchType.LAZY)
    @JoinColumn(name = "file_content_id", referencedColumnName = "id")
    private TFileContentEntity fileContent;

    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;

    /**
     * Stamps createdAt before insert, replacing any caller value; updatable=false keeps it fixed
     * afterwards.
     */
    @PrePersist
    protected void onCreate() {
        this.createdAt = LocalDateTime.now();
    }

}
