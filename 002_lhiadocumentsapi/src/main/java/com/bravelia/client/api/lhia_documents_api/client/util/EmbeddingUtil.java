package com.bravelia.client.api.lhia_documents_api.client.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmbeddingUtil {

    /** Dimensión del índice vectorial de Neo4j. */
    private static final int DIMENSION = 1536;

    /**
     * Texto en una sola línea: saltos de línea y espacios repetidos pasan a un espacio. Null da "".
     */
    public static String normalize(String text) {
        return text == null ? "" : text.replaceAll("\\s+", " ").trim();
    }

    /**
     * Embedding simulado y determinista: cada palabra (en minúsculas) suma 1 en la posición de su
     * hash, y el vector se normaliza a longitud 1, así textos con palabras comunes quedan cerca.
     * Un texto sin palabras da una lista vacía.
     */
    public static List<Float> generateMockEmbeddingFake(String text) {
        float[] vector = new float[DIMENSION];
        for (String word : normalize(text).toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                vector[Math.floorMod(word.hashCode(), DIMENSION)]++;
            }
        }
        double norm = 0;
        for (float v : vector) {
            norm += v * v;
        }
        if (norm == 0) {
            return Collections.emptyList();
        }
        double length = Math.sqrt(norm);
        List<Float> result = new ArrayList<>(DIMENSION);
        for (float v : vector) {
            result.add((float) (v / length));
        }
        return result;
    }
}
