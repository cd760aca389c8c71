/*
 * Fills the validation prompt's JSON by running the tesseract command on the image with Spanish
 * data and matching each line's first word against fixed labels, where a real chat model reads the
 * image itself; the address similarity here is a cosine of word counts, not a semantic measure.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the OpenAI-compatible stand-in: reads a utility bill image with tesseract (Spanish) and
 * fills the fields that the validation prompt asks for, following its rules.
 */
class BillReader {

    record Word(String text, double conf) {
    }

    static final Map<String, List<String>> LABELS = Map.of(
            "full_name_holder", List.of("titular", "cliente", "nombre"),
            "service_address", List.of("direccion", "domicilio"),
            "contract_number", List.of("contrato", "cuenta", "suministro"),
            "issue_date", List.of("fecha", "emision"),
            "value_document", List.of("total"));
    static final Pattern DATE = Pattern.compile("(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{4})");
    static final Pattern AMOUNT = Pattern.compile("\\d[\\d.,]*\\d|\\d");

    static Map<String, Object> read(byte[] image, String formAddress) throws IOException, InterruptedException {
        Map<String, Object> reply = new LinkedHashMap<>();
        List<Word> address = null;
        for (List<Word> line : ocr(image)) {
            String field = labelOf(line);
            List<Word> value = field == null ? line : valueOf(line);
            String text = String.join(" ", value.stream().map(Word::text).toList()).trim();
            if (field == null) {
                reply.putIfAbsent("provider", text);
            } else if (!reply.containsKey(field) && !text.isEmpty()) {
                switch (field) {
                    case "issue_date" -> {
                        Matcher date = DATE.matcher(text);
                        if (date.find()) {
                            reply.put(field, String.format("%02d-%02d-%s", Integer.parseInt(date.group(1)),
                                    Integer.parseInt(date.group(2)), date.group(3)));
                        }
                    }
                    case "value_document" -> {
                        Matcher amount = AMOUNT.matcher(text);
                        String last = null;
                        while (amount.find()) {
                            last = amount.group();
                        }
                        if (last != null) {
                            reply.put(field, last.replaceAll("[.,](?=\\d{3}(\\D|$))", "").replace(',', '.'));
                        }
                    }
                    case "service_address" -> {
                        address = value;
                        reply.put(field, text);
                    }
                    default -> reply.put(field, text);
                }
            }
        }
        // Unlike a model answering the prompt's fields, a bill without a line labelled as an
        // address gets only not_valid_document back.
        if (address == null) {
            return Map.of("not_valid_document", "No se encontró una dirección de servicio en la imagen.");
        }
        int ocrConfidence = (int) Math.round(address.stream().mapToDouble(Word::conf).average().orElse(0));
        int similarity = (int) Math.round(100 * cosine(normalize((String) reply.get("service_address")), normalize(formAddress)));
        reply.put("form_address", formAddress);
        reply.put("ocr_confidence_address", ocrConfidence);
        reply.put("semantic_similarity_address", similarity);
        reply.put("address_score", ocrConfidence + similarity == 0 ? 0
                : (int) Math.round(2.0 * ocrConfidence * similarity / (ocrConfidence + similarity)));
        return reply;
    }

    /** Lines of words with their confidences, from tesseract's TSV output. */
    static List<List<Word>> ocr(byte[] image) throws IOException, InterruptedException {
        Path file = Files.createTempFile("bill", ".img");
        try {
            Files.write(file, image);
            Process process = new ProcessBuilder("tesseract", file.toString(), "stdout", "-l", "spa", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            Map<String, List<Word>> lines = new LinkedHashMap<>();
            for (String row : tsv.split("\n")) {
                String[] cols = row.split("\t");
                // level page block par line word left top width height conf text
                if (cols.length == 12 && "5".equals(cols[0]) && !cols[11].isBlank() && Double.parseDouble(cols[10]) >= 0) {
                    lines.computeIfAbsent(cols[2] + "." + cols[3] + "." + cols[4], k -> new ArrayList<>())
                            .add(new Word(cols[11].trim(), Double.parseDouble(cols[10])));
                }
            }
            return new ArrayList<>(lines.values());
        } finally {
            Files.deleteIfExists(file);
        }
    }

    static String labelOf(List<Word> line) {
        String first = normalize(line.get(0).text());
        for (Map.Entry<String, List<String>> label : LABELS.entrySet()) {
            if (label.getValue().stream().anyMatch(first::startsWith)) {
                return label.getKey();
            }
        }
        return null;
    }

    /** The words after the label: after the first word ending in ':', or after the first word. */
    static List<Word> valueOf(List<Word> line) {
        for (int i = 0; i < line.size(); i++) {
            if (line.get(i).text().endsWith(":")) {
                return line.subList(i + 1, line.size());
            }
        }
        return line.subList(1, line.size());
    }

    /** The prompt's normalization: lower case, no diacritics or punctuation, no repeated consecutive words. */
    static String normalize(String text) {
        String plain = Normalizer.normalize(text.toLowerCase(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replaceAll("[^a-z0-9\\s]", " ").trim();
        StringBuilder out = new StringBuilder();
        String previous = null;
        for (String word : plain.split("\\s+")) {
            if (!word.equals(previous)) {
                out.append(out.length() > 0 ? " " : "").append(word);
            }
            previous = word;
        }
        return out.toString();
    }

    /** Cosine similarity of the two texts' word counts. */
    static double cosine(String a, String b) {
        Map<String, int[]> counts = new HashMap<>();
        for (String word : a.split(" ")) {
            counts.computeIfAbsent(word, k -> new int[2])[0]++;
        }
        for (String word : b.split(" ")) {
            counts.computeIfAbsent(word, k -> new int[2])[1]++;
        }
        double dot = 0;
        double normA = 0;
        double normB = 0;
        for (int[] c : counts.values()) {
            dot += c[0] * c[1];
            normA += c[0] * c[0];
            normB += c[1] * c[1];
        }
        return normA == 0 || normB == 0 ? 0 : dot / Math.sqrt(normA * normB);
    }
}
