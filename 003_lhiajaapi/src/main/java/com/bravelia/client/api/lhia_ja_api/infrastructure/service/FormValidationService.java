/*
 * Contract for saving and deleting form-validation entities, with no lookup methods of its own.
 */
package com.bravelia.client.api.lhia_ja_api.infrastructure.service;

import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TFormValidationEntity;

public interface FormValidationService {
    TFormValidationEntity save(TFormValidationEntity formValidation);

    void delete(TFormValidationEntity formValidation);
}
