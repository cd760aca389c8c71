/*
 * Delegates analysis persistence and lookup to the JPA repository. Both lookups run the same
 * derived query, which yields the most recently analyzed match for a reference form.
 * findByReferenceForm hands an empty result back to the caller, while getByReferenceForm turns it
 * into a ResourceNotFoundException inside a read-only transaction.
 */
package com.bravelia.client.api.lhia_ja_api.infrastructure.service.impl;

import com.bravelia.client.api.lhia_ja_api.common.exceptions.ResourceNotFoundException;
import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TAnalysisEntity;
import com.bravelia.client.api.lhia_ja_api.infrastructure.repository.TAnalysisRepository;
import com.bravelia.client.api.lhia_ja_api.infrastructure.service.AnalysisService;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class AnalysisServiceImpl implements AnalysisService {

    private final TAnalysisRepository analysisRepository;

    @Override
    public TAnalysisEntity save(TAnalysisEntity entity) {
        return analysisRepository.save(entity);
    }

    @Override
    public Optional<TAnalysisEntity> findByReferenceForm(String referenceForm) {
        return analysisRepository.findFirstByFormValidationReferenceFormOrderByAnalyzedAtDesc(referenceForm);
    }

    @Override
    @Transactional(readOnly = true)
    public TAnalysisEntity getByReferenceForm(String referenceForm) {
        // Callers that need an analysis can rely on a non-null result here; when one form has
        // several analyses, only the newest by analyzedAt is returned, and the exception message
        // carries the requested reference form.
        return analysisRepository.findFirstByFormValidationReferenceFormOrderByAnalyzedAtDesc(referenceForm)
                .orElseThrow(() -> new ResourceNotFoundException(
                        "No se encontró Análisis para referenceForm=" + referenceForm));
    }
}
