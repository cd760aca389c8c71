/*
 * Spring Data JPA repository giving stored file-content entities standard CRUD access keyed by
 * UUID, with no custom queries.
 */
package com.bravelia.client.api.lhia_ja_api.infrastructure.repository;

import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TFileContentEntity;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TFileContentRepository extends JpaRepository<TFileContentEntity, UUID> {
}
