/*
 * Spring Data JPA repository supplying standard CRUD operations for form-validation entities keyed
 * by UUID, with no custom queries.
 */
package com.bravelia.client.api.lhia_ja_api.infrastructure.repository;

import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TFormValidationEntity;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TFormValidationRepository extends JpaRepository<TFormValidationEntity, UUID> {
}
