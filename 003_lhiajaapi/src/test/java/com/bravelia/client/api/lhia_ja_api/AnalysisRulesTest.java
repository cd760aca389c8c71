/*
 * Checks three mappers without Spring, following the model's reply from JSON to stored analysis.
 * JsonResponseMapper parses the reply into ServiceDocumentDTO. ServiceDocumentMapper turns that
 * DTO into an entity and fills defaults. FormValidationMapper picks a status from the address
 * score alone.
 */
package com.bravelia.client.api.lhia_ja_api;

import static org.assertj.core.api.Assertions.assertThat;

import com.bravelia.client.api.lhia_ja_api.api.dto.AnalysisResponseDTO.AnalysisStatus;
import com.bravelia.client.api.lhia_ja_api.api.dto.ServiceDocumentDTO;
import com.bravelia.client.api.lhia_ja_api.api.mapper.FormValidationMapper;
import com.bravelia.client.api.lhia_ja_api.api.mapper.JsonResponseMapper;
import com.bravelia.client.api.lhia_ja_api.api.mapper.ServiceDocumentMapper;
import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TAnalysisEntity;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class AnalysisRulesTest {

    /**
     * Only the address score is set, so the status the mapper returns depends on that score alone.
     */
    static AnalysisStatus statusFor(Integer score) {
        TAnalysisEntity analysis = new TAnalysisEntity();
        analysis.setAddressScore(score);
        return FormValidationMapper.getAnalyzedAddressDTO("RF-1", analysis).getStatus();
    }

    @Test
    void scoreBandsChooseTheStatus() {
        // Each band edge is checked on both sides. Scores of 90 and above are auto-approved, 10 to
        // 89 need review, and anything below 10, or a missing score, is not valid.
        assertThat(statusFor(90)).isEqualTo(AnalysisStatus.APROBADO_AUTO);
        assertThat(statusFor(89)).isEqualTo(AnalysisStatus.REQUIERE_REVISION);
        assertThat(statusFor(10)).isEqualTo(AnalysisStatus.REQUIERE_REVISION);
        assertThat(statusFor(9)).isEqualTo(AnalysisStatus.NO_VALIDO);
        assertThat(statusFor(null)).isEqualTo(AnalysisStatus.NO_VALIDO);
    }

    @Test
    void modelReplyDefaultsWhenFieldsAreMissingOrUnparseable() {
        // The reply has an unknown field, extra, which the parser ignores. It has no provider,
        // name, address or date, and its value "12,50" uses a comma.
        ServiceDocumentDTO dto = JsonResponseMapper.parseJson(
                "{\"value_document\": \"12,50\", \"address_score\": 70, \"extra\": true}", ServiceDocumentDTO.class).orElseThrow();
        TAnalysisEntity entity = ServiceDocumentMapper.toEntity(dto);

        // Missing text fields become empty strings, not null.
        assertThat(entity.getProvider()).isEmpty();
        assertThat(entity.getFullNameHolder()).isEmpty();
        assertThat(entity.getServiceAddress()).isEmpty();
        // The comma value ends up as zero, as does a DTO with no value at all.
        assertThat(entity.getValueDocument()).isEqualTo(BigDecimal.ZERO);
        // A missing issue date defaults to the current date.
        assertThat(entity.getIssueDate()).isEqualTo(LocalDate.now());
        assertThat(entity.getAddressScore()).isEqualTo(70);
        assertThat(ServiceDocumentMapper.toEntity(new ServiceDocumentDTO()).getValueDocument()).isEqualTo(BigDecimal.ZERO);
    }

    @Test
    void replyParsingReadsDayFirstDatesAndRejectsNonJson() {
        // Dates are read day first, so 05-03-2025 is 5 March 2025.
        assertThat(JsonResponseMapper.parseJson("{\"issue_date\": \"05-03-2025\"}", ServiceDocumentDTO.class))
                .map(ServiceDocumentDTO::getIssueDate).contains(LocalDate.of(2025, 3, 5));
        // An ISO date does not match that pattern, and the whole parse fails to empty rather than
        // leaving just the date null.
        assertThat(JsonResponseMapper.parseJson("{\"issue_date\": \"2025-03-05\"}", ServiceDocumentDTO.class)).isEmpty();
        assertThat(JsonResponseMapper.parseJson("  ", ServiceDocumentDTO.class)).isEmpty();
        assertThat(JsonResponseMapper.parseJson(null, ServiceDocumentDTO.class)).isEmpty();
    }
}
