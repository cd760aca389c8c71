/*
 * Spring Data repository for TEntidad with a derived lookup by nombre that yields empty when no
 * row matches.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.repository;

import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TEntidad;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TEntidadRepository extends JpaRepository<TEntidad, Long> {
    Optional<TEntidad> findByNombre(String nombre);
}
