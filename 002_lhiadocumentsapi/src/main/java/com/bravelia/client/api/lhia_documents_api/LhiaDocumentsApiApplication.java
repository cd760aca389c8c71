/*
 * Starts the Spring Boot application with JPA auditing and Neo4j repository support enabled, after
 * fixing the process-wide default time zone.
 */
package com.bravelia.client.api.lhia_documents_api;

import java.util.TimeZone;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.neo4j.repository.config.EnableNeo4jRepositories;

@SpringBootApplication
@EnableJpaAuditing
@EnableNeo4jRepositories(basePackages = {})
public class LhiaDocumentsApiApplication {

    public static void main(String[] args) {
        // Set before SpringApplication.run, so code executed during startup already sees this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Guayaquil"));
        SpringApplication.run(LhiaDocumentsApiApplication.class, args);
    }

}
