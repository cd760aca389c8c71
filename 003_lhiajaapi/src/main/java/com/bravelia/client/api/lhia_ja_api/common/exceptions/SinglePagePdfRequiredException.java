/*
 * Unchecked exception for a PDF with more than one page; its message embeds the detected page
 * count.
 */
package com.bravelia.client.api.lhia_ja_api.common.exceptions;

public class SinglePagePdfRequiredException extends RuntimeException {
    public SinglePagePdfRequiredException(int pageCount) {
        super(String.format("El PDF debe contener exactamente 1 página, pero se han detectado %d páginas.", pageCount));
    }
}
