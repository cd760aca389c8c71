/*
 * Spring Data repository for TItem, adding a derived lookup of an item by its categoria and
 * nombre, empty if none.
 */
package com.bravelia.client.api.lhia_documents_api.infrastructure.repository;

import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TCategoria;
import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TItem;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TItemRepository extends JpaRepository<TItem, Long> {
    Optional<TItem> findByCategoriaAndNombre(TCategoria categoria, String nombre);
}
