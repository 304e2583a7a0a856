// Stand-in for iText 5's PdfCopy (iText 5 is AGPL): hands on to OpenPDF.
package com.itextpdf.text.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.io.OutputStream;

public class PdfCopy extends com.lowagie.text.pdf.PdfCopy {

    public PdfCopy(Document document, OutputStream os) throws DocumentException {
        super(document, os);
    }

    /**
     * Appends every page of the reader, each keeping its own size.
     */
    public void addDocument(PdfReader reader) throws IOException, DocumentException {
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            addPage(getImportedPage(reader, i));
        }
    }
}
