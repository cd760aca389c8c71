/*
 * Builds a file URL from a base URL, two optional path prefixes and the file's UUID as the last
 * segment.
 */
package com.bravelia.client.api.lhia_ja_api.common.util;

import java.util.UUID;

import org.springframework.web.util.UriComponentsBuilder;

public class PathUtil {

    public static String generateFileContentUrl(UUID fileId, String baseUrl, String basePath, String assetPath) {
        // Normalizamos rutas (aseguramos formato)
        String baseUri = baseUrl.replaceAll("/+$", ""); // Sin slash final
        basePath = normalizePath(basePath);
        assetPath = normalizePath(assetPath);

        return UriComponentsBuilder.fromUriString(baseUri)
                .path(basePath)
                .path(assetPath)
                .pathSegment(fileId.toString())
                .toUriString();
    }
    /**
     * Null or blank yields an empty prefix; otherwise only a leading slash is ensured, so "api"
     * becomes "/api".
     */
    public static String normalizePath(String path) {
        if (path == null || path.isBlank()) return "";
        return path.startsWith("/") ? path : "/" + path;
    }
}
