/*
 * Maps an analysis result DTO into a new analysis entity. Missing text is replaced with empty
 * strings, a missing or unparsable amount with zero, and a missing issue date with today, while
 * the three score fields are copied unchanged and may stay null.
 */
package com.bravelia.client.api.lhia_cpn_api.api.mapper;

import com.bravelia.client.api.lhia_ja_api.api.dto.ServiceDocumentDTO;
import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TAnalysisEntity;

import java.math.BigDecimal;
import java.time.LocalDate;

public class ServiceDocumentMapper {

public static TAnalysisEntity toEntity(ServiceDocumentDTO dto) {
    // A null DTO yields null rather than an empty entity, so callers must check the result before
    // saving it.
    if (dto == null) return null;

    TAnalysisEntity entity = new TAnalysisEntity();

    // Campos con valor por defecto (evitar null)
    String provider = dto.getProvider();
    entity.setProvider(provider != null ? provider : "");

    String holder = dto.getFullNameHolder();
    entity.setFullNameHolder(holder != null ? holder : "");

    String valDoc = dto.getValueDocument();
    // The amount arrives as text. "12.50" becomes BigDecimal 12.50, while null or a non-numeric
    // value such as "12,50" becomes ZERO, so an unreadable amount cannot be told apart from a real
    // zero.
    if (valDoc != null) {
        try {
            entity.setValueDocument(new BigDecimal(valDoc));
        } catch (NumberFormatException e) {
            entity.setValueDocument(BigDecimal.ZERO);
        }
    } else {
        entity.setValueDocument(BigDecimal.ZERO);
    }

    String contract = dto.getContractNumber();
    entity.setContractNumber(contract != null ? contract : "");

    LocalDate issue = dto.getIssueDate();
    // A missing issue date is replaced by the server's current date at the moment of mapping.
    entity.setIssueDate(issue != null ? issue : LocalDate.now());

    String serviceAddr = dto.getServiceAddress();
    entity.setServiceAddress(serviceAddr != null ? serviceAddr : "");

    String formAddr = dto.getFormAddress();
    entity.setFormAddress(formAddr != null ? formAddr : "");

    // Campos de puntuación, se copian tal cual
    entity.setOcrConfidenceAddress(dto.getOcrConfidenceAddress());
    entity.setSemanticSimilarityAddress(dto.getSemanticSimilarityAddress());
    // An addressScore left null here later maps to NO_VALIDO in
    // FormValidationMapper.getAnalyzedAddressDTO.
    entity.setAddressScore(dto.getAddressScore());

    return entity;
}
}
