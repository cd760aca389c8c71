package com.bravelia.client.api.lhia_ja_api.auth;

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

  public WebSecurityConfig(
      JwtAuthConverter jwtAuthConverter,
      AuthenticationEntryPoint authenticationEntryPoint,
      AccessDeniedHandler accessDeniedHandler) {
    this.jwtAuthConverter = jwtAuthConverter;
    this.authenticationEntryPoint = authenticationEntryPoint;
    this.accessDeniedHandler = accessDeniedHandler;
  }

  /** Chain para Swagger/OpenAPI - se aplica sólo a esos paths. Se registra PRIMERO (más alta precedencia). */
  @Bean
  @Order(Ordered.HIGHEST_PRECEDENCE)
  public SecurityFilterChain swaggerChain(HttpSecurity http) throws Exception {
    // AntPathRequestMatcher compares only the path, so every HTTP method on these paths is
    // matched.
    var swaggerMatcher = new OrRequestMatcher(
        Arrays.stream(WHITELIST)
            .map(AntPathRequestMatcher::new)
            .collect(Collectors.toList())
    );

    // This chain sets no CORS and no custom error handlers, and it permits every request it
    // matches.
    http
      .securityMatcher(swaggerMatcher)
      .csrf(csrf -> csrf.disable())
      .authorizeHttpRequests(auth -> auth.anyRequest().permitAll())
      .sessionManagement(sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS));

    return http.build();
  }

  /** Chain general para resto del API (JWT, CORS, etc). Con menor precedencia que swaggerChain. */
  @Bean
  @Order(Ordered.LOWEST_PRECEDENCE)
  public SecurityFilterChain apiChain(HttpSecurity http) throws Exception {
    // No usamos securityMatcher aquí para que esta cadena se aplique por defecto,
    // pero como swaggerChain está registrada con HIGHEST_PRECEDENCE, las peticiones
    // que coincidan con sus matchers serán gestionadas por ella.
    http
      .csrf(csrf -> csrf.disable())
      .cors(Customizer.withDefaults())
      .sessionManagement(sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
      .exceptionHandling(ex ->
          ex
              .authenticationEntryPoint(authenticationEntryPoint)
              .accessDeniedHandler(accessDeniedHandler))
      .authorizeHttpRequests(auth -> auth
          // Permitir preflight OPTIONS
          .requestMatchers(HttpMethod.OPTIONS, "/**").permitAll()
          // El modelo lee la imagen almacenada por su URL, sin token
          .requestMatchers(HttpMethod.GET, "/file-content/assets/**").permitAll()

          // Por defecto, otros requieren autenticación
          .anyRequest().authenticated()
      )
      .oauth2ResourceServer(oauth2 -> oauth2
          .authenticationEntryPoint(authenticationEntryPoint)
          .accessDeniedHandler(accessDeniedHandler)
          .jwt(jwt -> jwt.jwtAuthenticationConverter(jwtAuthConverter))
      );

    // apiChain has no securityMatcher, so it takes every request swaggerChain did not match and
    // must stay the lowest precedence. OPTIONS is permitted because browser preflights carry no
    // token. The JSON handlers are repeated on the resource server because bearer-token failures
    // are reported there.
    return http.build();
  }
}
