/*
 * Contract for saving file content, deleting it by id, and serving its raw bytes as an HTTP
 * response looked up by file id.
 */
package com.bravelia.client.api.lhia_ja_api.infrastructure.service;

import com.bravelia.client.api.lhia_ja_api.infrastructure.entity.TFileContentEntity;

import java.util.UUID;

import org.springframework.http.ResponseEntity;

public interface FileContentService {
    TFileContentEntity save(TFileContentEntity fileContent);
    ResponseEntity<byte[]> getByteFileById(UUID fileId);
    void deleteById(UUID fileContentId);
}
