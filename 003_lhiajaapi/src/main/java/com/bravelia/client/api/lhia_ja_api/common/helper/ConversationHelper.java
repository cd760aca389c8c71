package com.bravelia.client.api.lhia_ja_api.common.helper;

import java.util.List;
import java.util.Map;

public class ConversationHelper {

    /**
     * Cuerpo de chat completions con un único mensaje de usuario: el prompt y la URL de la imagen.
     * El modelo lo agrega OpenAiClient.
     */
    public static Map<String, Object> getConversationData(String urlImage, String prompt) {
        Map<String, Object> text = Map.of("type", "text", "text", prompt);
        Map<String, Object> image = Map.of("type", "image_url", "image_url", Map.of("url", urlImage));
        Map<String, Object> message = Map.of("role", "user", "content", List.of(text, image));
        return Map.of("messages", List.of(message));
    }
}
