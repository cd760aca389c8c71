/*
 * Converts between request, persistence and response shapes for address-form validation.
 * getFormValidationNew turns an incoming validation request plus the uploaded image bytes into a
 * new form-validation entity with an attached file-content entity. getAnalyzedAddressDTO turns a
 * stored analysis entity into the response DTO and derives a status and observation text from the
 * address score. Both methods are static and keep no state, so they can be called in any order,
 * and the private upper-casing helper is shared by the response mapping for its text fields.
 */
package com.bravelia.client.api.lhia_cpn_api.api.mapper;

import com.bravelia.client.api.lhia_ja_api.api.dto.AnalysisResponseDTO;
import com.bravelia.client.api.lhia_ja_api.api.dto.ValidateRequestDTO;
import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TAnalysisEntity;
import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TFileContentEntity;
import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TFormValidationEntity;

public class FormValidationMapper {

    /**
     * Builds a new, unsaved pair of entities: the file-content child is created first and then
     * linked to the form through setFileContent. request.partner() is dereferenced four times, so
     * a request without a partner throws NullPointerException here.
     */
    public static TFormValidationEntity getFormValidationNew(ValidateRequestDTO request, byte[] imageFile) {
        // 1) Construimos la entidad de contenido de archivo
        TFileContentEntity fileContentNew = new TFileContentEntity();
        // The image bytes and the fileType declared by the client are kept together on the child
        // entity.
        fileContentNew.setFileData(imageFile);
        fileContentNew.setFileType(request.fileType());

        // 2) Construimos el formulario de validación
        TFormValidationEntity formValidationNew = new TFormValidationEntity();

        formValidationNew.setPartnerFullName(request.partner().fullName());
        formValidationNew.setPartnerIdNumber(request.partner().idNumber());
        formValidationNew.setPartnerEmail(request.partner().email());
        formValidationNew.setPartnerPhone(request.partner().phone());

        formValidationNew.setFormAddress(request.formAddress());
        formValidationNew.setReferenceForm(request.referenceForm());

        // Relación: FormValidation -> FileContent
        formValidationNew.setFileContent(fileContentNew);

        return formValidationNew;
    }

    /**
     * referenceForm comes from the caller, not from the entity. Every free-text field read from
     * the analysis goes through toUpperCaseSafe, so a null value stays null.
     */
    public static AnalysisResponseDTO getAnalyzedAddressDTO(String referenceForm, TAnalysisEntity analysisSave) {
        AnalysisResponseDTO analysisDTO = new AnalysisResponseDTO();

        // Evaluación de estado y observación con base en el score
        Integer score = analysisSave.getAddressScore();

        AnalysisResponseDTO.AnalysisStatus status;
        // Thresholds are checked from the highest down: a score of 95 gives APROBADO_AUTO, 50
        // gives REQUIERE_REVISION, and 9 or a null score falls through to NO_VALIDO. Exactly 90
        // and exactly 10 belong to the higher band.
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
        analysisDTO.setFormAddress(toUpperCaseSafe(analysisSave.getFormAddress()));
        analysisDTO.setAnalyzedAt(analysisSave.getAnalyzedAt());

        AnalysisResponseDTO.DocumentOcrDTO ocrDTO = new AnalysisResponseDTO.DocumentOcrDTO();
        ocrDTO.setProvider(toUpperCaseSafe(analysisSave.getProvider()));
        ocrDTO.setFullNameHolder(toUpperCaseSafe(analysisSave.getFullNameHolder()));
        // Contract number, issue date and document value are copied without any case conversion.
        ocrDTO.setContractNumber(analysisSave.getContractNumber());
        ocrDTO.setIssueDate(analysisSave.getIssueDate());
        ocrDTO.setValueDocument(analysisSave.getValueDocument());
        ocrDTO.setServiceAddress(toUpperCaseSafe(analysisSave.getServiceAddress()));

        AnalysisResponseDTO.AnalyzedAddressDTO analyzedAddressDTO = new AnalysisResponseDTO.AnalyzedAddressDTO();
        analyzedAddressDTO.setOcrConfidenceAddress(analysisSave.getOcrConfidenceAddress());
        analyzedAddressDTO.setSemanticSimilarityAddress(analysisSave.getSemanticSimilarityAddress());
        // The raw score is returned alongside the status it produced.
        analyzedAddressDTO.setAddressScore(analysisSave.getAddressScore());

        analysisDTO.setDocumentOcr(ocrDTO);
        analysisDTO.setAnalyzedAddress(analyzedAddressDTO);

        return analysisDTO;
    }

    /**
     * Upper-cases using the JVM default locale, and returns null for null input instead of
     * throwing.
     */
    private static String toUpperCaseSafe(String input) {
        return input == null ? null : input.toUpperCase();
    }
}
