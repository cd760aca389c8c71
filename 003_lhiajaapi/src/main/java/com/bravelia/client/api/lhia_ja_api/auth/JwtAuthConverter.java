/*
 * Spring Security calls convert once for each validated bearer token. realmRoles reads the realm
 * roles claim, and the principal name comes from preferred_username, or from the subject when that
 * claim is absent. Nothing is kept between calls.
 */
package com.bravelia.client.api.lhia_ja_api.auth;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;

/**
 * Convierte el JWT de Keycloak en la autenticación de Spring: los roles de
 * {@code realm_access.roles} como autoridades ROLE_* y {@code preferred_username} como nombre.
 */
@Component
public class JwtAuthConverter implements Converter<Jwt, AbstractAuthenticationToken> {

  @Override
  public AbstractAuthenticationToken convert(Jwt jwt) {
    String username = jwt.getClaimAsString("preferred_username");
    // If preferred_username is absent, the token's subject becomes the principal name.
    return new JwtAuthenticationToken(jwt, realmRoles(jwt), username != null ? username : jwt.getSubject());
  }

  private Collection<GrantedAuthority> realmRoles(Jwt jwt) {
    Map<String, Object> realmAccess = jwt.getClaimAsMap("realm_access");
    // A missing realm_access claim, a missing roles entry or a roles value that is not a
    // collection all give no authorities, and the token is still accepted.
    if (realmAccess == null || !(realmAccess.get("roles") instanceof Collection<?> roles)) {
      return List.of();
    }
    // Each role becomes an authority with the ROLE_ prefix, so the realm role admin becomes
    // ROLE_admin and can be checked with hasRole("admin").
    return roles.stream()
        .map(role -> (GrantedAuthority) new SimpleGrantedAuthority("ROLE_" + role))
        .toList();
  }
}
