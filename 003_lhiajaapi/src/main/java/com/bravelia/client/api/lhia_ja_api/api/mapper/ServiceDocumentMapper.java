package com.bravelia.client.api.lhia_ja_api.api.mapper;

import com.bravelia.client.api.lhia_ja_api.api.dto.ServiceDocumentDTO;
import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TAnalysisEntity;

import java.math.BigDecimal;
import java.time.LocalDate;

public class ServiceDocumentMapper {

  /**
   * Convierte el DTO de resultado del OCR en la entidad de persistencia TAnalysisEntity.
   * Normaliza valores nulos para campos String.
   *
   * @param dto DTO recibido del OCR (puede ser null)
   * @return entidad lista para persistir, o null si dto es null
   */
  public static TAnalysisEntity toEntity(ServiceDocumentDTO dto) {
    // A null OCR result maps to null, so callers must check before persisting.
    if (dto == null) {
      return null;
    }

    TAnalysisEntity entity = new TAnalysisEntity();

    // Campos String -> null-safe defaults
    String provider = dto.getProvider();
    entity.setProvider(provider != null ? provider : "");

    String fullNameHolder = dto.getFullNameHolder();
    entity.setFullNameHolder(fullNameHolder != null ? fullNameHolder : "");

    // valueDocument viene como String en el DTO -> parsear a BigDecimal con fallback ZERO
    String valueDocumentStr = dto.getValueDocument();
    // A null amount and an unparsable amount both become zero, so a stored zero cannot tell them
    // apart. For example, "12,50" fails to parse and is stored as 0.
    if (valueDocumentStr != null) {
      try {
        entity.setValueDocument(new BigDecimal(valueDocumentStr));
      } catch (NumberFormatException e) {
        entity.setValueDocument(BigDecimal.ZERO);
      }
    } else {
      entity.setValueDocument(BigDecimal.ZERO);
    }

    String contractNumber = dto.getContractNumber();
    entity.setContractNumber(contractNumber != null ? contractNumber : "");

    LocalDate issueDate = dto.getIssueDate();
    // A missing issue date is replaced by the server's current date.
    entity.setIssueDate(issueDate != null ? issueDate : LocalDate.now());

    String serviceAddress = dto.getServiceAddress();
    entity.setServiceAddress(serviceAddress != null ? serviceAddress : "");

    String formAddress = dto.getFormAddress();
    entity.setFormAddress(formAddress != null ? formAddress : "");

    // Campos numéricos — se copian tal cual, pueden quedar en null
    entity.setOcrConfidenceAddress(dto.getOcrConfidenceAddress());
    entity.setSemanticSimilarityAddress(dto.getSemanticSimilarityAddress());
    entity.setAddressScore(dto.getAddressScore());

    return entity;
  }
}
