/*
 * JPA entity for one stored document-analysis result in t_analysis, each tied to a required form
 * validation and timestamped on insert.
 */
package com.bravelia.client.api.lhia_ja_api.infrastructure.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "t_analysis")
public class TAnalysisEntity {

    @Id
    @GeneratedValue
    @Column(columnDefinition = "UUID")
    private UUID id;

    @Column(name = "provider", nullable = false)
    private String provider;

    @Column(name = "full_name_holder", nullable = false, length = 100)
    private String fullNameHolder;

    /**
     * Precision 10 with scale 2 holds amounts up to 99,999,999.99.
     */
    @Column(name = "value_document", nullable = false, precision = 10, scale = 2)
    private BigDecimal valueDocument;

    @Column(name = "contract_number", length = 50)
    private String contractNumber;

    @Column(name = "issue_date")
    private LocalDate issueDate;

    @Column(name = "service_address", nullable = false)
    private String serviceAddress;

    @Column(name = "form_address", nullable = false)
    private String formAddress;

    /**
     * The prompt asks for a 0 to 100 value here and in the next two columns; nothing in this
     * mapping checks that range.
     */
    @Column(name = "ocr_confidence_address", nullable = false)
    private Integer ocrConfidenceAddress;

    @Column(name = "semantic_similarity_address", nullable = false)
    private Integer semanticSimilarityAddress;

    @Column(name = "address_score", nullable = false)
    private Integer addressScore;

    /**
     * Required; many analyses may point at one form validation, which is fetched eagerly by
     * default.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "form_validation_id", referencedColumnName = "id")
    private TFormValidationEntity formValidation;

    @Column(name = "analyzed_at", nullable = false, updatable = false)
    private LocalDateTime analyzedAt;

    /**
     * Runs just before the first insert, overwriting any caller value; updatable=false keeps later
     * merges from changing it.
     */
    @PrePersist
    protected void onAnalyze() {
        this.analyzedAt = LocalDateTime.now();
    }

}
