// Stand-in for iText 5's PdfReader (iText 5 is AGPL): hands on to OpenPDF.
package com.itextpdf.text.pdf;

import java.io.IOException;

public class PdfReader extends com.lowagie.text.pdf.PdfReader {

    public PdfReader(String filename) throws IOException {
        super(filename);
    }
}
