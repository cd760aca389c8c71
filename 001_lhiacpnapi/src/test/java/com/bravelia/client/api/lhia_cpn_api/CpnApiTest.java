/*
 * Checks the CPN API at two levels: the Spring Security chain and the JSON access-denied handler
 * inside a full application context, and the static mappers FormValidationMapper and
 * ServiceDocumentMapper called with hand-built objects. The security test sends requests through
 * MockMvc. The mapper tests share no state and use nothing from the context.
 */
package com.bravelia.client.api.lhia_cpn_api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.jwt;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bravelia.client.api.lhia_cpn_api.api.mapper.FormValidationMapper;
import com.bravelia.client.api.lhia_cpn_api.api.mapper.ServiceDocumentMapper;
import com.bravelia.client.api.lhia_cpn_api.auth.JsonAccessDeniedHandler;
import com.bravelia.client.api.lhia_ja_api.api.dto.AnalysisResponseDTO.AnalysisStatus;
import com.bravelia.client.api.lhia_ja_api.api.dto.FileType;
import com.bravelia.client.api.lhia_ja_api.api.dto.PartnerDTO;
import com.bravelia.client.api.lhia_ja_api.api.dto.ServiceDocumentDTO;
import com.bravelia.client.api.lhia_ja_api.api.dto.ValidateRequestDTO;
import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TAnalysisEntity;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Starts the whole application context, so the filter chain and the handler under test are the
 * configured beans.
 */
@SpringBootTest
@AutoConfigureMockMvc
class CpnApiTest {

    @Autowired
    MockMvc mvc;
    @Autowired
    JsonAccessDeniedHandler accessDeniedHandler;

    @Test
    void chainKeepsDocsPublicAndNeedsJwtElsewhere() throws Exception {
        // Without a token the chain rejects the request before any routing, and the 401 body
        // carries the common JSON error fields status, code and message.
        mvc.perform(get("/api/anything"))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.status").value(401))
                .andExpect(jsonPath("$.code").value("UNAUTHORIZED"))
                .andExpect(jsonPath("$.message").value("No autorizado"));
        // Past the chain there is no handler for the path, so an authenticated request gets 404.
        mvc.perform(get("/api/anything").with(jwt())).andExpect(status().isNotFound());
        // The OpenAPI docs path answers 200 with no token at all.
        mvc.perform(get("/v3/api-docs")).andExpect(status().isOk());

        // The handler is called directly with a mock request and response, so its 403 body can be
        // checked without a route that denies an authenticated caller.
        MockHttpServletResponse response = new MockHttpServletResponse();
        accessDeniedHandler.handle(new MockHttpServletRequest(), response, new AccessDeniedException("x"));
        assertThat(response.getStatus()).isEqualTo(403);
        assertThat(response.getContentAsString()).contains("\"code\":\"FORBIDDEN\"", "Acceso denegado");
    }

    @Test
    void requestBecomesValidationWithItsFileContent() {
        // The content string inside the DTO is not what the entity stores: the mapper takes the
        // file bytes from its second argument, so the entity below holds {1, 2}.
        var request = new ValidateRequestDTO(new PartnerDTO("JUAN PEREZ LOPEZ", "0923456789", "juan@example.com", "+593987654321"),
                "Av. Loja 123, Cuenca", "RF-1", FileType.JPG, "aGVsbG8=");
        var entity = FormValidationMapper.getFormValidationNew(request, new byte[] {1, 2});

        assertThat(entity.getPartnerIdNumber()).isEqualTo("0923456789");
        assertThat(entity.getReferenceForm()).isEqualTo("RF-1");
        assertThat(entity.getFileContent().getFileData()).containsExactly(1, 2);
        assertThat(entity.getFileContent().getFileType()).isEqualTo(FileType.JPG);
    }

    @Test
    void analysisBecomesResponseAcrossScoreBands() {
        // One entity is reused for three scores, and each mapper call reads the current score
        // again.
        TAnalysisEntity analysis = new TAnalysisEntity();
        analysis.setProvider("Empresa Electrica");
        analysis.setFormAddress("av. loja 123");
        analysis.setAddressScore(90);
        var dto = FormValidationMapper.getAnalyzedAddressDTO("RF-1", analysis);
        // Score 90 is approved automatically, and both the form address and the OCR provider come
        // back in upper case.
        assertThat(dto.getStatus()).isEqualTo(AnalysisStatus.APROBADO_AUTO);
        assertThat(dto.getFormAddress()).isEqualTo("AV. LOJA 123");
        assertThat(dto.getDocumentOcr().getProvider()).isEqualTo("EMPRESA ELECTRICA");

        // A score of 89 already needs review, so automatic approval starts at 90; a score of 9
        // falls in the invalid band.
        analysis.setAddressScore(89);
        assertThat(FormValidationMapper.getAnalyzedAddressDTO("RF-1", analysis).getStatus()).isEqualTo(AnalysisStatus.REQUIERE_REVISION);
        analysis.setAddressScore(9);
        assertThat(FormValidationMapper.getAnalyzedAddressDTO("RF-1", analysis).getStatus()).isEqualTo(AnalysisStatus.NO_VALIDO);
    }

    @Test
    void ocrResultBecomesAnalysisWithDefaults() {
        ServiceDocumentDTO dto = new ServiceDocumentDTO();
        // With a comma as the decimal separator the amount is not kept, and the entity gets
        // BigDecimal.ZERO.
        dto.setValueDocument("12,50");
        dto.setAddressScore(70);
        TAnalysisEntity entity = ServiceDocumentMapper.toEntity(dto);

        // Unset text fields become empty strings, the unset issue date becomes today, and the
        // score is copied unchanged.
        assertThat(entity.getProvider()).isEmpty();
        assertThat(entity.getContractNumber()).isEmpty();
        assertThat(entity.getValueDocument()).isEqualTo(BigDecimal.ZERO);
        assertThat(entity.getIssueDate()).isEqualTo(LocalDate.now());
        assertThat(entity.getAddressScore()).isEqualTo(70);
        // A null DTO maps to null rather than to an entity filled with defaults.
        assertThat(ServiceDocumentMapper.toEntity(null)).isNull();
    }
}
