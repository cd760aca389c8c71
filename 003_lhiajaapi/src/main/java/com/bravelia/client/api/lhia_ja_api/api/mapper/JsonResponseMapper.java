package com.bravelia.client.api.lhia_ja_api.api.mapper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JsonResponseMapper {

    /**
     * Ignores fields the DTO lacks, such as not_valid_document.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Convierte la respuesta JSON del modelo en el DTO indicado. Vacío si el texto está en blanco
     * o no es un JSON válido para ese tipo.
     */
    public static <T> Optional<T> parseJson(String json, Class<T> type) {
        if (json == null || json.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(MAPPER.readValue(json, type));
        } catch (Exception e) {
            log.warn("Respuesta no parseable como {}: {}", type.getSimpleName(), e.getMessage());
            return Optional.empty();
        }
    }
}
