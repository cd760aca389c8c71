package com.bravelia.client.api.lhia_documents_api.client.service;

/**
 * Contract for storing raw file bytes remotely; callers keep only the returned path or URL.
 */
public interface FileStorageService {

    /**
     * Sube un archivo a LHIA-files-service y retorna la URL/path interna.
     *
     * @param fileBytes bytes del archivo
     * @param originalFilename nombre original del archivo
     * @param contentType MIME type (ej: application/pdf)
     * @return URL/path retornada por el servidor de archivos
     */
    String uploadFile(byte[] fileBytes, String originalFilename, String contentType);
}
