/*
 * Decodes a Base64 string into raw image bytes and returns them unchanged only if ImageIO can read
 * them as an image; anything else becomes an InvalidImageException.
 */
package com.bravelia.client.api.lhia_ja_api.common.util;

import com.bravelia.client.api.lhia_ja_api.common.exceptions.InvalidImageException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

public class ImageConverterUtil {

    public static byte[] decodeAndValidateImage(String base64Data) {
        byte[] imageBytes;

        try {
            // The basic decoder is used, so line breaks or a data-URL prefix make decode throw
            // IllegalArgumentException.
            imageBytes = Base64.getDecoder().decode(base64Data);

            try (ByteArrayInputStream in = new ByteArrayInputStream(imageBytes)) {
                BufferedImage img = ImageIO.read(in);
                if (img == null) {
                    throw new InvalidImageException();
                }
            }

            return imageBytes;

        } catch (IllegalArgumentException e) {
            throw new InvalidImageException("Cadena Base64 inválida o corrupta.");
        } catch (Exception e) {
            throw new InvalidImageException();
        }
    }
}
