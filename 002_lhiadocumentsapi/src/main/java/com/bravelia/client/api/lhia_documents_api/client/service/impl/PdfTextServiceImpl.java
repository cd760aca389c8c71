package com.bravelia.client.api.lhia_documents_api.client.service.impl;

import com.bravelia.client.api.lhia_documents_api.client.service.PdfTextService;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PdfTextServiceImpl implements PdfTextService {

    /**
     * Extrae el texto de todas las páginas y lo limpia: sin caracteres de control, espacios
     * repetidos ni más de una línea en blanco seguida. Un archivo que no se puede leer da "".
     */
    @Override
    public String extractAndClean(byte[] fileBytes) {
        try (PDDocument document = PDDocument.load(fileBytes)) {
            String text = new PDFTextStripper().getText(document);
            return text.replace("\r", "")
                    .replaceAll("[\\p{Cntrl}&&[^\n\t]]", "")
                    .replaceAll("[ \t\u00A0]+", " ")
                    .replaceAll(" *\n *", "\n")
                    .replaceAll("\n{3,}", "\n\n")
                    .trim();
        } catch (Exception e) {
            log.warn("No se pudo extraer texto del PDF: {}", e.getMessage());
            return "";
        }
    }

    /**
     * Trozos de como máximo maxLen caracteres; cada uno repite los últimos overlap caracteres del
     * anterior. Un texto en blanco no da trozos.
     */
    @Override
    public List<String> splitIntoChunks(String cleanText, int maxLen, int overlap) {
        List<String> chunks = new ArrayList<>();
        if (cleanText == null || cleanText.isBlank()) {
            return chunks;
        }
        int step = Math.max(1, maxLen - overlap);
        for (int start = 0; ; start += step) {
            int end = Math.min(start + maxLen, cleanText.length());
            chunks.add(cleanText.substring(start, end));
            if (end == cleanText.length()) {
                return chunks;
            }
        }
    }
}
