// Stand-in for iText 5's PdfWriter (iText 5 is AGPL): getInstance is OpenPDF's.
package com.itextpdf.text.pdf;

public class PdfWriter extends com.lowagie.text.pdf.PdfWriter {

    private PdfWriter() {
    }
}
