/*
 * Runs the receipt check. The upload becomes image bytes (the first PDF page or a decoded image),
 * is shrunk to JPEG and is saved with the form record. The model is then sent an image URL plus an
 * address prompt, and its JSON reply is parsed into ServiceDocumentDTO and saved as an analysis
 * linked to the form. The form must be stored first because its file content id builds that URL.
 * If a later step fails, the saved form is deleted before the error is thrown, and a lookup by
 * reference returns a stored analysis in the same response shape.
 */
package com.bravelia.client.api.lhia_ja_api.api.facade;

import com.bravelia.client.api.lhia_ja_api.api.dto.AnalysisResponseDTO;
import com.bravelia.client.api.lhia_ja_api.api.dto.FileType;
import com.bravelia.client.api.lhia_ja_api.api.dto.ServiceDocumentDTO;
import com.bravelia.client.api.lhia_ja_api.api.dto.ValidateRequestDTO;
import com.bravelia.client.api.lhia_ja_api.api.mapper.FormValidationMapper;
import com.bravelia.client.api.lhia_ja_api.api.mapper.JsonResponseMapper;
import com.bravelia.client.api.lhia_ja_api.api.mapper.ServiceDocumentMapper;
import com.bravelia.client.api.lhia_ja_api.client.apis.OpenAiClient;
import com.bravelia.client.api.lhia_ja_api.common.exceptions.DuplicateReferenceFormException;
import com.bravelia.client.api.lhia_ja_api.common.exceptions.PdfConversionException;
import com.bravelia.client.api.lhia_ja_api.common.exceptions.ValidationException;
import com.bravelia.client.api.lhia_ja_api.common.helper.ConversationHelper;
import com.bravelia.client.api.lhia_ja_api.common.helper.PdfToImageConverter;
import com.bravelia.client.api.lhia_ja_api.common.util.ImageConverterUtil;
import com.bravelia.client.api.lhia_ja_api.common.util.LhiaPromptsUtil;
import com.bravelia.client.api.lhia_ja_api.common.util.PathUtil;
import com.bravelia.client.api.lhia_ja_api.config.ApiResponse;
import com.bravelia.client.api.lhia_ja_api.config.AppProperties;
import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TFormValidationEntity;
import com.bravelia.client.api.lhia_ja_api.infrastructure.service.AnalysisService;
import com.bravelia.client.api.lhia_ja_api.infrastructure.service.FormValidationService;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ValidationFacade {

    private final FormValidationService formValidationService;
    private final AnalysisService analysisService;
    private final OpenAiClient openAiClient;
    private final AppProperties props;

    public ValidationFacade(FormValidationService formValidationService,
                            AnalysisService analysisService,
                            OpenAiClient openAiClient, AppProperties props) {
        this.formValidationService = formValidationService;
        this.analysisService = analysisService;
        this.openAiClient = openAiClient;
        this.props = props;
    }

    /**
     * Fetches the stored analysis and maps it together with the reference the caller passed in.
     */
    public ResponseEntity<ApiResponse<AnalysisResponseDTO>> getByReferenceForm(String referenceForm) {
        var analysisFind = analysisService.getByReferenceForm(referenceForm);
        var analysisDTO = FormValidationMapper.getAnalyzedAddressDTO(referenceForm, analysisFind);
        return ResponseEntity.ok(ApiResponse.ok("Análisis Encontrado", analysisDTO));
    }

    public ResponseEntity<ApiResponse<AnalysisResponseDTO>> validate(ValidateRequestDTO request) {
        // A PDF gives only its first page as an image, and an empty conversion result throws
        // PdfConversionException. This step runs before the try, so its errors are not wrapped and
        // nothing needs cleaning up.
        byte[] imageFileV3 = request.fileType() == FileType.PDF
                ? PdfToImageConverter.convertFirstPageFromBase64Pdf(request.fileBase64())
                .orElseThrow(() -> new PdfConversionException("Error en el archivo PDF: no pudo ser convertido"))
                : ImageConverterUtil.decodeAndValidateImage(request.fileBase64());
        log.info("Tamaño de imagen generado: {} bytes", imageFileV3.length);
        log.info("Iniciando validación para referenciaForm={} de tipo={}", request.referenceForm(), request.fileType());
        // Halves each side and re-encodes at JPEG quality 0.7, so a 2000x1000 image becomes
        // 1000x500. The bytes stored are whatever this returns.
        byte[] imageFile = this.compressBase64ToDataUri(imageFileV3, 0.5f, 0.7f);
        // Declared outside the try so that both catch blocks can tell whether a form row exists to
        // delete. It stays null if the save itself fails.
        TFormValidationEntity formValidationSaved = null;
        try {
            var formValidationNew = FormValidationMapper.getFormValidationNew(request, imageFile);
            log.info("Guardando entidad FormValidationPartner={}…", formValidationNew.getPartnerIdNumber());
            // The save assigns ids to the form and its file content, and the file content id is
            // needed for the URL on the next step.
            formValidationSaved = formValidationService.save(formValidationNew);
            log.info("FormValidation guardado con ID={} y archivo ID={}", formValidationSaved.getId(), formValidationSaved.getFileContent().getId());
            // The model receives a URL built from the file content id and the configured base URL
            // and paths, not the image bytes.
            var urlImage = PathUtil.generateFileContentUrl(formValidationSaved.getFileContent().getId(), props.getBaseUrl(), props.getBasePath(), props.getFileAssetsPath());
            var promptDocument = LhiaPromptsUtil.promptDocument(request.formAddress());
            log.info("Enviando prompt a LHIA (imagen={}, promptLength={})", urlImage, promptDocument.length());
            Map<String, Object> conversationData = ConversationHelper.getConversationData(urlImage, promptDocument);
            var result = openAiClient.sendMessage(conversationData);
            log.info("Data Result: {}", result.getContent());
            // An empty parse result throws IllegalArgumentException, which the general catch turns
            // into ValidationException after deleting the form.
            var doc = JsonResponseMapper.parseJson(result.getContent(), ServiceDocumentDTO.class).orElseThrow(() -> new IllegalArgumentException("JSON inválido o faltan campos obligatorios"));
            log.debug("DTO parseado: {}", doc);
            var analysisNew = ServiceDocumentMapper.toEntity(doc);
            // The analysis is linked to the saved form before being stored, and its response uses
            // the reference kept on that form.
            analysisNew.setFormValidation(formValidationSaved);
            log.info("Guardando análisis para FormValidationID={}", formValidationSaved.getId());
            var analysisSave = analysisService.save(analysisNew);
            log.info("Análisis guardado con éxito (AnalysisID={})", analysisSave.getId());
            var analysisDTO = FormValidationMapper.getAnalyzedAddressDTO(formValidationSaved.getReferenceForm(), analysisSave);
            return ResponseEntity.ok(ApiResponse.ok("Análisis completado", analysisDTO));
        } catch (DataIntegrityViolationException ex) {
            // getMostSpecificCause gives the deepest cause, whose message is searched for the
            // constraint name.
            var rootMsg = ex.getMostSpecificCause().getMessage();
            // A clash on the unique reference constraint becomes DuplicateReferenceFormException,
            // and this branch deletes nothing.
            if (rootMsg != null && rootMsg.contains("t_form_validation_reference_form_key")) {
                throw new DuplicateReferenceFormException(request.referenceForm(),
                        "No se pudo guardar el análisis: la referencia '" + request.referenceForm() + "' ya existe en el sistema.");
            }
            // A form left without its analysis is removed, so the same reference can be sent again.
            if (formValidationSaved != null) formValidationService.delete(formValidationSaved);
            // Any other integrity failure is rethrown unchanged after the cleanup above.
            throw ex;
        } catch (Exception ex) {
            // Every other failure, including client and parse errors, is logged with its stack
            // trace, and the saved form is deleted. It is then rethrown as ValidationException
            // with the original as its cause.
            log.error("Error durante la validación para referenceForm={}: {}", request.referenceForm(), ex.getMessage(), ex);
            if (formValidationSaved != null) formValidationService.delete(formValidationSaved);
            throw new ValidationException("Error interno durante la validación", ex);
        }
    }

    // Scales the image and re-encodes it as JPEG; returns the input unchanged if it cannot be read or encoded.
    public byte[] compressBase64ToDataUri(byte[] imageBytes, float scaleFactor, float quality) {
        try {
            BufferedImage original = ImageIO.read(new ByteArrayInputStream(imageBytes));
            // ImageIO.read returns null when no installed reader recognises the bytes.
            if (original == null) return imageBytes;
            // Sizes are rounded products, so a width of 1275 at 0.5 becomes 638.
            int newWidth = Math.round(original.getWidth() * scaleFactor);
            int newHeight = Math.round(original.getHeight() * scaleFactor);
            Image tmp = original.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
            // TYPE_INT_RGB has no alpha channel and starts black, so transparent PNG areas come
            // out black.
            BufferedImage resized = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = resized.createGraphics();
            g2d.drawImage(tmp, 0, 0, null);
            g2d.dispose();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Uses the first JPEG writer, and if none is registered next() throws and the catch
            // returns the input.
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
            ImageOutputStream ios = ImageIO.createImageOutputStream(os);
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // setCompressionQuality throws unless the mode is MODE_EXPLICIT, and the quality runs
            // from 0 to 1.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.write(null, new IIOImage(resized, null, null), param);
            writer.dispose();
            // Closing the image stream flushes buffered output into os before its bytes are read.
            ios.close();
            return os.toByteArray();
        } catch (Exception e) {
            // Any exception, such as a zero width from rounding a tiny image, falls back to the
            // original bytes.
            return imageBytes;
        }
    }
}
