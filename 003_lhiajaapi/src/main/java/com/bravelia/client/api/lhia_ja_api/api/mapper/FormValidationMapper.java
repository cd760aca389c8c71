/*
 * Maps a validation request into new persistence entities, and maps a stored analysis into the
 * response DTO. getFormValidationNew builds a form-validation entity that holds a nested
 * file-content entity with the image bytes and file type, and copies the partner and form fields
 * from the request. getAnalyzedAddressDTO turns the address score into one of three statuses, each
 * with a fixed Spanish observation. It then copies the OCR and address metrics into nested DTOs,
 * upper-casing the text fields through toUpperCaseSafe.
 */
package com.bravelia.client.api.lhia_ja_api.api.mapper;

import com.bravelia.client.api.lhia_ja_api.api.dto.AnalysisResponseDTO;
import com.bravelia.client.api.lhia_ja_api.api.dto.ValidateRequestDTO;
import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TAnalysisEntity;
import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TFileContentEntity;
import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TFormValidationEntity;

public class FormValidationMapper {

  /**
   * request.partner() must be non-null, because its accessors are called without a check and a
   * missing partner throws NullPointerException.
   */
  public static TFormValidationEntity getFormValidationNew(
      ValidateRequestDTO request, byte[] imageFile) {

    // Mapeo para TFileContentEntity (imagen)
    var fileContentNew = new TFileContentEntity();
    fileContentNew.setFileData(imageFile);
    fileContentNew.setFileType(request.fileType());

    // Tabla principal
    var formValidationNew = new TFormValidationEntity();
    formValidationNew.setPartnerFullName(request.partner().fullName());
    formValidationNew.setPartnerIdNumber(request.partner().idNumber());
    formValidationNew.setPartnerEmail(request.partner().email());
    formValidationNew.setPartnerPhone(request.partner().phone());
    formValidationNew.setFormAddress(request.formAddress());
    formValidationNew.setReferenceForm(request.referenceForm());
    // The image entity reaches the caller only through this reference on the validation entity.
    formValidationNew.setFileContent(fileContentNew);

    return formValidationNew;
  }

  public static AnalysisResponseDTO getAnalyzedAddressDTO(
      String referenceForm, TAnalysisEntity analysisSave) {
    var analysisDTO = new AnalysisResponseDTO();
    AnalysisResponseDTO.AnalysisStatus status;

    // A null score never reaches a comparison, since each branch checks it first, and it falls
    // through to NO_VALIDO.
    Integer score = analysisSave.getAddressScore();
    // Both thresholds are inclusive: 95 or 90 gives APROBADO_AUTO, 50 or 10 gives
    // REQUIERE_REVISION, and 9, a negative score or null gives NO_VALIDO.
    if (score != null && score >= 90) {
      status = AnalysisResponseDTO.AnalysisStatus.APROBADO_AUTO;
      analysisDTO.setObservation("Documento aprobado automáticamente: no se requiere intervención manual.");
    } else if (score != null && score >= 10) {
      status = AnalysisResponseDTO.AnalysisStatus.REQUIERE_REVISION;
      analysisDTO.setObservation("El score de dirección requiere revisión manual.");
    } else {
      status = AnalysisResponseDTO.AnalysisStatus.NO_VALIDO;
      analysisDTO.setObservation("No se trata de un documento de servicio básico.");
    }

    analysisDTO.setStatus(status);
    analysisDTO.setReferenceForm(referenceForm);
    // The no-argument toUpperCase uses the JVM default locale, so the result can differ between
    // servers.
    analysisDTO.setFormAddress(toUpperCaseSafe(analysisSave.getFormAddress()));
    analysisDTO.setAnalyzedAt(analysisSave.getAnalyzedAt());

    // Document OCR
    var ocrDTO = new AnalysisResponseDTO.DocumentOcrDTO();
    ocrDTO.setProvider(toUpperCaseSafe(analysisSave.getProvider()));
    ocrDTO.setFullNameHolder(toUpperCaseSafe(analysisSave.getFullNameHolder()));
    // Contract number, issue date and document value are copied unchanged, unlike the upper-cased
    // text fields.
    ocrDTO.setContractNumber(analysisSave.getContractNumber());
    ocrDTO.setIssueDate(analysisSave.getIssueDate());
    ocrDTO.setValueDocument(analysisSave.getValueDocument());
    ocrDTO.setServiceAddress(toUpperCaseSafe(analysisSave.getServiceAddress()));

    // Analyzed Address
    var analyzedAddressDTO = new AnalysisResponseDTO.AnalyzedAddressDTO();
    analyzedAddressDTO.setOcrConfidenceAddress(analysisSave.getOcrConfidenceAddress());
    analyzedAddressDTO.setSemanticSimilarityAddress(analysisSave.getSemanticSimilarityAddress());
    // The raw score is repeated here so the client sees the number that decided the status.
    analyzedAddressDTO.setAddressScore(analysisSave.getAddressScore());

    analysisDTO.setDocumentOcr(ocrDTO);
    analysisDTO.setAnalyzedAddress(analyzedAddressDTO);

    return analysisDTO;
  }

  /**
   * Convierte una cadena a mayúsculas si no es null.
   * 
   * @param input cadena de entrada
   * @return cadena en mayúsculas o null
   */
  private static String toUpperCaseSafe(String input) {
    // Returning null for null input keeps a missing field absent instead of throwing.
    return input == null ? null : input.toUpperCase();
  }
}
