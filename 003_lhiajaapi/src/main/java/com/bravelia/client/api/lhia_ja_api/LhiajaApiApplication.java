package com.bravelia.client.api.lhia_ja_api;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Clase principal de arranque para la aplicación LHIAJA API.
 * <p>
 * Utiliza Spring Boot para iniciar el contexto de la aplicación.
 */
@SpringBootApplication
public class LhiajaApiApplication {

	/**
	 * Método principal que arranca Spring Boot.
	 *
	 * @param args argumentos de línea de comando
	 */
	public static void main(String[] args) {
		// Starts the Spring context. Component scanning begins at this package, so controllers and
		// services in its subpackages are registered.
		SpringApplication.run(LhiajaApiApplication.class, args);
	}

}
