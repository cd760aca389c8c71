/*
 * Spring Data repository for TCategoria, adding a derived lookup by entidad and nombre that yields
 * empty when nothing matches.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.repository;

import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TCategoria;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TEntidad;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TCategoriaRepository extends JpaRepository<TCategoria, Long> {

    Optional<TCategoria> findByEntidadAndNombre(TEntidad entidad, String nombre);

}
