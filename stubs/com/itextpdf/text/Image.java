// Stand-in for iText 5's Image (iText 5 is AGPL): wraps the image that OpenPDF reads.
package com.itextpdf.text;

import java.io.IOException;

public class Image extends com.lowagie.text.Image {

    private Image(com.lowagie.text.Image image) {
        super(image);
    }

    public static Image getInstance(String filename) throws IOException {
        return new Image(com.lowagie.text.Image.getInstance(filename));
    }

    public static Image getInstance(byte[] data) throws IOException {
        return new Image(com.lowagie.text.Image.getInstance(data));
    }
}
