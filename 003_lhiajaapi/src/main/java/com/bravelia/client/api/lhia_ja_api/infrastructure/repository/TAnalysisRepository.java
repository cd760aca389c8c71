package com.bravelia.client.api.lhia_ja_api.infrastructure.repository;

import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TAnalysisEntity;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TAnalysisRepository extends JpaRepository<TAnalysisEntity, UUID> {
    /**
     * Derived query through formValidation.referenceForm; the latest analysis when several match,
     * empty Optional when none does.
     */
    Optional<TAnalysisEntity> findFirstByFormValidationReferenceFormOrderByAnalyzedAtDesc(String referenceForm);
}
