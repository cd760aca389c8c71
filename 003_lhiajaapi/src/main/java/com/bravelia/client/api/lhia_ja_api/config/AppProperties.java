/*
 * Spring binds the app.* settings into these fields through the Lombok setters; keys left unset
 * stay null.
 */
package com.bravelia.client.api.lhia_ja_api.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "app")
public class AppProperties {
    private String baseUrl;
    private String basePath;
    private String fileAssetsPath;

}
