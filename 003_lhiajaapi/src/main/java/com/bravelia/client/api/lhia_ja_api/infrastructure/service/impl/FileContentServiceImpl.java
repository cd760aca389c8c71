/*
 * Saves, deletes and serves file content held as a byte array in the database. A download looks
 * the entity up by id and sniffs the MIME type from the leading bytes. It falls back to
 * application/octet-stream when nothing is recognized or reading fails, then returns the bytes
 * with that Content-Type. An unknown id gives a bodiless 404 rather than an exception.
 */
package com.bravelia.client.api.lhia_ja_api.infrastructure.service.impl;

import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TFileContentEntity;
import com.bravelia.client.api.lhia_ja_api.infrastructure.repository.TFileContentRepository;
import com.bravelia.client.api.lhia_ja_api.infrastructure.service.FileContentService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class FileContentServiceImpl implements FileContentService {
    private final TFileContentRepository fileContentRepository;

    @Override
    public void deleteById(UUID fileId) {
        fileContentRepository.deleteById(fileId);
    }

    @Override
    public TFileContentEntity save(TFileContentEntity fileContent) {
        return fileContentRepository.save(fileContent);

    }

    @Override
    public ResponseEntity<byte[]> getByteFileById(UUID fileId) {
        log.info("Solicitud de descarga de archivo con ID {}", fileId);

        Optional<TFileContentEntity> documentFile = fileContentRepository.findById(fileId);

        if (documentFile.isPresent()) {
            TFileContentEntity fileEntity = documentFile.get();

            // Detectar MIME type dinámicamente
            String mimeType;
            // ByteArrayInputStream supports mark and reset, which guessContentTypeFromStream needs
            // in order to peek at the header bytes; it returns null for headers it does not
            // recognize.
            try (InputStream is = new ByteArrayInputStream(fileEntity.getFileData())) {
                mimeType = URLConnection.guessContentTypeFromStream(is);
                log.debug("Tipo MIME detectado para {}: {}", fileId, mimeType);
            } catch (IOException e) {
                log.error("Error al leer stream para detección de MIME de archivo {}", fileId, e);
                mimeType = null; // para aplicar fallback abajo
            }

            // Both the unrecognized case and the IOException path end here, so parseMediaType
            // below always receives a non-null value.
            if (mimeType == null) {
                mimeType = MediaType.APPLICATION_OCTET_STREAM_VALUE;
                log.warn("No se pudo detectar MIME para {}, usando {}", fileId, mimeType);
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.parseMediaType(mimeType));

            log.info("Enviando archivo {} con Content-Type={}", fileId, mimeType);
            return new ResponseEntity<>(fileEntity.getFileData(), headers, HttpStatus.OK);
        } else {
            log.warn("Archivo no encontrado para ID {}", fileId);
            // A missing id is reported through the status code only; the caller gets no body and
            // no exception.
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
    }


}
