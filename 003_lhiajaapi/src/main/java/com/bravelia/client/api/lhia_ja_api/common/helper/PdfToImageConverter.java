/*
 * Decodes a Base64 PDF and renders its only page to PNG bytes at 300 DPI. A document with more
 * than one page makes it throw SinglePagePdfRequiredException. Any other failure, such as bad
 * Base64, an unreadable PDF, or a rendering or encoding error, yields an empty Optional.
 */
package com.bravelia.client.api.lhia_ja_api.common.helper;

import com.bravelia.client.api.lhia_ja_api.common.exceptions.SinglePagePdfRequiredException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfToImageConverter {
    public static Optional<byte[]> convertFirstPageFromBase64Pdf(String base64Pdf) {
        try {
            byte[] pdfBytes = Base64.getDecoder().decode(base64Pdf);

            try (PDDocument document = PDDocument.load(new ByteArrayInputStream(pdfBytes))) {
                int pageCount = document.getNumberOfPages();
                // Only counts above one are rejected; a zero-page document reaches the renderer,
                // and its failure is caught below as an empty result.
                if (pageCount > 1) {
                    throw new SinglePagePdfRequiredException(pageCount);
                }

                PDFRenderer renderer = new PDFRenderer(document);
                // At 300 DPI an A4 page (8.27 x 11.69 in) renders to about 2481 x 3507 pixels in
                // RGB.
                BufferedImage image = renderer.renderImageWithDPI(0, 300, ImageType.RGB);

                try (ByteArrayOutputStream byteArray = new ByteArrayOutputStream()) {
                    ImageIO.write(image, "PNG", byteArray);
                    return Optional.of(byteArray.toByteArray());
                }
            }
        } catch (SinglePagePdfRequiredException e) {
            // Rethrown so the generic catch below cannot turn it into an empty result, leaving the
            // global handler to answer 400.
            throw e;
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
