/*
 * Spring Data repository for TDocumento with derived queries.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.repository;

import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TCarpeta;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TDocumento;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TDocumentoRepository extends JpaRepository<TDocumento, Long> {
    /**
     * Lookup within one folder; at most one row, given the carpeta and nombre constraint.
     */
    Optional<TDocumento> findByCarpetaAndNombre(TCarpeta carpeta, String nombre);

    /**
     * True if any document has exactly this url.
     */
    boolean existsByUrl(String url);
}
