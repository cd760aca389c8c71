/*
 * Seeds three default roles into the role table at startup when the table is empty; otherwise it
 * only logs how many roles already exist.
 */
package com.bravelia.client.api.lhia_documents_api.config;

import com.bravelia.client.api.lhia_documents_api.infrastructure.entity.TRol;
import com.bravelia.client.api.lhia_documents_api.infrastructure.repository.TRolRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
@RequiredArgsConstructor
public class RoleDataLoader implements ApplicationRunner {

    private final TRolRepository rolRepository;

    @Override
    @Transactional
    public void run(ApplicationArguments args) throws Exception {
        log.info("Checking roles configuration in PostgreSQL database...");
        
        // All-or-nothing: if even one role exists, none of the defaults are added, so a partly
        // filled table is left as it is.
        if (rolRepository.count() == 0) {
            log.info("No roles found in database. Initializing standard corporate security tiers...");
            
            List<TRol> defaultRoles = List.of(
                    createRol("INFORMATIVO", "Acceso público general (FAQs, catálogos, horarios y servicios)."),
                    createRol("COLABORADOR", "Acceso interno para todo el personal (reglamentos, guías y políticas internas)."),
                    createRol("GERENCIAL", "Acceso altamente confidencial reservado para directores, jefaturas y gerencia.")
            );
            
            rolRepository.saveAll(defaultRoles);
            log.info("Successfully populated {} standard corporate security roles in the database.", defaultRoles.size());
        } else {
            log.info("Roles already initialized in PostgreSQL (Total roles count: {}).", rolRepository.count());
        }
    }

    /**
     * Names are trimmed and upper-cased, so the stored names are INFORMATIVO, COLABORADOR and
     * GERENCIAL whatever case is passed in.
     */
    private TRol createRol(String nombre, String descripcion) {
        TRol rol = new TRol();
        rol.setNombre(nombre.trim().toUpperCase());
        rol.setDescripcion(descripcion);
        return rol;
    }
}
