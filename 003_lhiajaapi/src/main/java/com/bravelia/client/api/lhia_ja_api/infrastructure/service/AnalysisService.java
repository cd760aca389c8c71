/*
 * Contract for saving analyses and fetching the latest analysis of a reference form, either as an
 * Optional or as a required result.
 */
package com.bravelia.client.api.lhia_ja_api.infrastructure.service;

import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TAnalysisEntity;

import java.util.Optional;

public interface AnalysisService {
    TAnalysisEntity save(TAnalysisEntity analysis);
    TAnalysisEntity getByReferenceForm(String referenceForm);
    Optional<TAnalysisEntity> findByReferenceForm(String referenceForm);
}
