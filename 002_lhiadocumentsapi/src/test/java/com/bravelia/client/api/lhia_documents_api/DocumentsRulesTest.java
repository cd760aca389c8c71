/*
 * Checks two rules of the documents service without starting Spring. The first is how
 * PdfTextServiceImpl cuts text into overlapping chunks and reads text from PDF bytes. The second
 * is how DuplicateKeyMessageResolver turns a database unique-key error into a Spanish message for
 * the user.
 */
package com.bravelia.client.api.lhia_documents_api;

import static org.assertj.core.api.Assertions.assertThat;

import com.bravelia.client.api.lhia_documents_api.client.service.impl.PdfTextServiceImpl;
import com.bravelia.client.api.lhia_documents_api.common.exceptions.DuplicateKeyMessageResolver;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.springframework.dao.DataIntegrityViolationException;

class DocumentsRulesTest {

    /**
     * One plain instance is shared by both tests, so the methods under test need no wiring.
     */
    final PdfTextServiceImpl pdfText = new PdfTextServiceImpl();

    @Test
    void chunksHaveMaxLengthAndOverlap() {
        // With max length 4 and overlap 1, each chunk starts 3 characters after the last: at 0, 3
        // and 6. The chunk at 6 reaches the end of the 10-character text, so no fourth chunk
        // follows.
        assertThat(pdfText.splitIntoChunks("abcdefghij", 4, 1)).containsExactly("abcd", "defg", "ghij");
        // With one more character, a fourth chunk starts at 9 and keeps only the 2 characters that
        // remain.
        assertThat(pdfText.splitIntoChunks("abcdefghijk", 4, 1)).containsExactly("abcd", "defg", "ghij", "jk");
        assertThat(pdfText.splitIntoChunks("corto", 800, 100)).containsExactly("corto");
        // Text that is only whitespace gives no chunks, the same as null.
        assertThat(pdfText.splitIntoChunks(" \n ", 800, 100)).isEmpty();
        assertThat(pdfText.splitIntoChunks(null, 800, 100)).isEmpty();
    }

    @Test
    void unreadablePdfGivesNoText() {
        // Bytes that are not a PDF give empty text instead of an exception.
        assertThat(pdfText.extractAndClean("no es un pdf".getBytes())).isEmpty();
    }

    static String resolve(String detail) {
        // The detail is the message of a SQLException, which is the cause of the
        // DataIntegrityViolationException handed to the resolver.
        return new DuplicateKeyMessageResolver().resolve(
                new DataIntegrityViolationException("dup", new SQLException(detail)));
    }

    @Test
    void duplicateKeyMessagesNameTheConstraintAndValue() {
        // A known constraint with a Key (...)=(...) detail gives a message that quotes the value,
        // here report.pdf.
        assertThat(resolve("duplicate key value violates unique constraint \"uk_document_name\"\n"
                + "  Detail: Key (name)=(report.pdf) already exists."))
                .isEqualTo("El nombre del documento “report.pdf” ya está en uso.");
        assertThat(resolve("violates unique constraint \"uk_question_text\""))
                .isEqualTo("Ya existe esa pregunta en el sistema.");
        // A constraint with no message of its own falls back to quoting the key values, which here
        // are two columns joined as "1, RRHH".
        assertThat(resolve("violates unique constraint \"uq_carpeta_entidad_nombre\" Key (entidad_id, nombre)=(1, RRHH)"))
                .isEqualTo("El valor “1, RRHH” ya existe en el sistema.");
        // A detail with no unique-constraint text still gets the generic duplicate message.
        assertThat(resolve("null value in column \"nombre\"")).isEqualTo("Ya existe un registro duplicado.");
    }
}
