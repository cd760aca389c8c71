/*
 * Thin pass-through to the form-validation JPA repository for saving and deleting entities, with
 * no transactions or checks of its own.
 */
package com.bravelia.client.api.lhia_ja_api.infrastructure.service.impl;

import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TFormValidationEntity;
import com.bravelia.client.api.lhia_ja_api.infrastructure.repository.TFormValidationRepository;
import com.bravelia.client.api.lhia_ja_api.infrastructure.service.FormValidationService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class FormValidationServiceImpl implements FormValidationService {

    private final TFormValidationRepository formValidationRepository;


    @Override
    public TFormValidationEntity save(TFormValidationEntity formValidation) {
        // The instance the repository returns may differ from the argument when the entity is
        // merged, so callers should keep using the returned one.
        return formValidationRepository.save(formValidation);
    }

    @Override
    public void delete(TFormValidationEntity formValidation) {
        // orphanRemoval on fileContent removes the stored file with it.
        formValidationRepository.delete(formValidation);
    }
}
