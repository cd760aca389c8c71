/*
 * Contract for turning raw file bytes into cleaned text and overlapping chunks.
 */
package com.bravelia.client.api.lhia_documents_api.client.service;

import java.util.List;

public interface PdfTextService {
    String extractAndClean(byte[] fileBytes);
    List<String> splitIntoChunks(String cleanText, int maxLen, int overlap);
}
