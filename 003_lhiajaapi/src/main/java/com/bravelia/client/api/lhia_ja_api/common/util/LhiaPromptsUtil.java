/*
 * Builds the Spanish instruction text for a model that checks whether an image is a basic-service
 * bill. The model must answer with bare JSON holding the holder, amount, contract, date, provider
 * and address fields plus three 0 to 100 scores, or with a single not_valid_document reason. The
 * data keys match the t_analysis column names in TAnalysisEntity.
 */
package com.bravelia.client.api.lhia_ja_api.common.util;

public class LhiaPromptsUtil {

    public static String promptDocument(String addressForm) {
        // Text block, so indentation shared by all lines is stripped. {{address}} appears twice,
        // in field 7 and under the reference values. address_score is a harmonic mean, so it sinks
        // toward the weaker input: OCR 80 and similarity 60 give 2*4800/140 = 68.57, rounded to
        // 69, while 100 and 10 give only 18.
        String promptTemplate = """
                ### Instrucciones Generales
                - Idioma de salida: español.
                - Responde **únicamente** con un JSON válido, sin texto adicional ni Markdown.

                ## Objetivo
                Verifica si la imagen pertenece a un documento de servicio básico y extrae los siguientes valores:

                ## Normalización de direcciones
                - Convierte todo a minúsculas.
                - Elimina tildes y diacríticos.
                - Quita signos de puntuación y caracteres especiales.
                - Elimina palabras duplicadas consecutivas (p. ej. “calle calle 5” → “calle 5”).

                ## Campos a extraer
                1. `full_name_holder`: Nombre completo del titular.
                2. `value_document`: Valor total del documento.
                3. `contract_number`: Número de contrato del servicio (si está disponible).
                4. `issue_date`: Fecha de emisión **en formato dd-MM-yyyy** (si está disponible).
                5. `provider`: Proveedor (si está disponible).
                6. `service_address`: Texto de la dirección extraída por OCR.
                7. `form_address`: Dirección ingresada en el formulario ({{address}}).
                8. `ocr_confidence_address`: Confianza OCR agregada de la dirección (0–100).
                9. `semantic_similarity_address`: Similitud semántica (coseno) entre `address_service` y `address_form`, normalizada a 0–100.
                10. `address_score`: Media armónica de `ocr_confidence_address` y `semantic_similarity_address`, redondeada a entero:
                  ```
                  address_score = 2 * (ocr_confidence_address * semantic_similarity_address) /
                                  (ocr_confidence_address + semantic_similarity_address)
                  ```
                ### Valores de referencia
                - Dirección ingresada en formulario: {{address}}

                ### Formato obligatorio de salida
                **Devuelve SOLO un JSON, sin backticks ni Markdown:**
                {
                  "full_name_holder": "...",
                  "value_document": "...",
                  "contract_number": "...",
                  "issue_date": "...",
                  "provider": "...",
                  "service_address": "...",
                  "form_address": "...",
                  "ocr_confidence_address": <valor_0_100>,
                  "semantic_similarity_address": <valor_0_100>,
                  "address_score": <valor_0_100>
                }
                ### Si NO es un documento válido
                **Devuelve SOLO un JSON, sin backticks ni Markdown:**
                {
                  "not_valid_document": "<Razón>"
                }
                """;
        // String.replace swaps every literal {{address}} with no escaping, so quotes or newlines
        // in the form address reach the prompt as typed. A null address throws
        // NullPointerException.
        return promptTemplate.replace("{{address}}", addressForm);
    }
}
