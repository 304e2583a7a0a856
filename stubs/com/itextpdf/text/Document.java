// Stand-in for iText 5's Document (iText 5 is AGPL): hands on to OpenPDF.
package com.itextpdf.text;

public class Document extends com.lowagie.text.Document {

    public Document() {
        super();
    }

    public Document(Rectangle pageSize) {
        super(pageSize);
    }
}
