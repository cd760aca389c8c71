/*
 * Spring Data repository for TCarpeta; both finders are derived from their method names.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.repository;

import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TCarpeta;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TEntidad;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TCarpetaRepository extends JpaRepository<TCarpeta, Long> {
    /**
     * Yields at most one row, since entidad and nombre are unique together; empty when absent.
     */
    Optional<TCarpeta> findByEntidadAndNombre(TEntidad entidad, String nombre);

    List<TCarpeta> findByEntidad(TEntidad entidad);
}
