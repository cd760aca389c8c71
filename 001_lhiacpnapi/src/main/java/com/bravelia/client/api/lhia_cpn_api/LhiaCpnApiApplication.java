package com.bravelia.client.api.lhia_cpn_api;

import com.bravelia.client.api.lhia_ja_api.auth.JwtAuthConverter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * Clase principal de arranque para la aplicación LHIA CPN API.
 * <p>
 * Registra los beans de este paquete y el JwtAuthConverter compartido con LHIAJA API.
 */
@SpringBootApplication
@Import(JwtAuthConverter.class)
public class LhiaCpnApiApplication {

	public static void main(String[] args) {
		SpringApplication.run(LhiaCpnApiApplication.class, args);
	}

}
