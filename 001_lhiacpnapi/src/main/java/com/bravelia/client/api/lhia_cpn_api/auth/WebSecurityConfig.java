/*
 * Defines two stateless Spring Security filter chains. The highest-precedence chain matches only
 * the Swagger/OpenAPI paths in WHITELIST and lets them through without authentication. The
 * lowest-precedence chain handles every other request and requires a JWT bearer token. Spring
 * tries the chains in order and uses the first whose matcher accepts the request, so the whitelist
 * affects documentation routes only. The API chain sends 401 and 403 responses through the
 * injected JSON entry point and access-denied handler, and turns validated JWTs into
 * authentications with JwtAuthConverter.
 */
package com.bravelia.client.api.lhia_cpn_api.auth;

import com.bravelia.client.api.lhia_ja_api.auth.JwtAuthConverter;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;

@Configuration
@EnableWebSecurity
public class WebSecurityConfig {

    // Endpoints de Swagger/OpenAPI que deben ser PUBLICOS
	private static final String[] WHITELIST = {
            "/swagger-ui.html",
            "/swagger-ui/**",
            "/v3/api-docs/**",
            "/v3/api-docs.yaml",
            "/swagger-resources/**",
            "/webjars/**"
    };

    private final JwtAuthConverter jwtAuthConverter;
    private final AuthenticationEntryPoint authenticationEntryPoint;
    private final AccessDeniedHandler accessDeniedHandler;

    public WebSecurityConfig(JwtAuthConverter jwtAuthConverter,
                             AuthenticationEntryPoint authenticationEntryPoint,
                             AccessDeniedHandler accessDeniedHandler) {
        this.jwtAuthConverter = jwtAuthConverter;
        this.authenticationEntryPoint = authenticationEntryPoint;
        this.accessDeniedHandler = accessDeniedHandler;
    }

    /**
     * 1) Chain para documentación (Swagger/OpenAPI) - prioridad más alta.
     *
     * IMPORTANTE: la whitelist SOLO se evalúa para matchers de Swagger.
     */
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public SecurityFilterChain swaggerChain(HttpSecurity http) throws Exception {

        OrRequestMatcher swaggerMatcher = new OrRequestMatcher(
                Arrays.stream(WHITELIST)
                        .map(AntPathRequestMatcher::new)
                        .collect(Collectors.toList())
        );

        // securityMatcher limits this chain to documentation paths. Without it, this chain would
        // match every request and, because it runs first, would permit the whole API.
        http
            .securityMatcher(swaggerMatcher)
            .csrf(csrf -> csrf.disable())
            .authorizeHttpRequests(auth -> auth.anyRequest().permitAll())
            .sessionManagement(sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS));

        return http.build();
    }

    /**
     * 2) Chain para la API.
     * - Todas las rutas excepto Swagger.
     * - Requiere autenticacion (OAuth2 JWT).
     */
    @Bean
    @Order(Ordered.LOWEST_PRECEDENCE)
    public SecurityFilterChain apiChain(HttpSecurity http) throws Exception {
        // No securityMatcher is set, so this chain takes every request the Swagger chain did not
        // match. The entry point and handler are registered both in exceptionHandling and on the
        // resource server, so errors raised by the filter chain and bearer-token failures both
        // produce the JSON bodies. OPTIONS requests are permitted, so CORS preflights succeed
        // without a token.
        http
            // Sin CSRF
            .csrf(csrf -> csrf.disable())

            // Habilitamos CORS
            .cors(Customizer.withDefaults())

            // Sin sesiones HTTP (stateless)
            .sessionManagement(sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS))

            // Usa los entry points / access denied personalizados
            .exceptionHandling(ex -> ex
                    .authenticationEntryPoint(authenticationEntryPoint)
                    .accessDeniedHandler(accessDeniedHandler)
            )

            // Reglas de autorizacion
            .authorizeHttpRequests(auth -> auth
                    // Permitir peticiones preflight CORS
                    .requestMatchers(HttpMethod.OPTIONS, "/**").permitAll()

                    // Cualquier otra ruta de la API requiere autenticacion
                    .anyRequest().authenticated()
            )

            // Resource server con JWT usando el converter propio
            .oauth2ResourceServer(oauth2 -> oauth2
                    .authenticationEntryPoint(authenticationEntryPoint)
                    .accessDeniedHandler(accessDeniedHandler)
                    .jwt(jwt -> jwt.jwtAuthenticationConverter(jwtAuthConverter))
            );

        return http.build();
    }
}
