/*
 * Spring Data repository for TDetalle with only the inherited CRUD and paging methods.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.repository;

import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TDetalle;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TDetalleRepository extends JpaRepository<TDetalle, Long> {
}
