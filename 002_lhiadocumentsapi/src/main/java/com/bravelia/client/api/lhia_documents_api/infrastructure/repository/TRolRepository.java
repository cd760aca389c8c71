/*
 * Spring Data repository for TRol with derived queries.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.repository;

import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TRol;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TRolRepository extends JpaRepository<TRol, Long> {
    Optional<TRol> findByNombre(String nombre);

    /**
     * Returns every TRol sorted by ascending id, giving a stable listing order.
     */
    List<TRol> findAllByOrderByIdAsc();
}
