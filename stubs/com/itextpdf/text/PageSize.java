// Stand-in for iText 5's PageSize (iText 5 is AGPL): the sizes come from OpenPDF.
package com.itextpdf.text;

public class PageSize {
    public static final Rectangle LETTER = new Rectangle(com.lowagie.text.PageSize.LETTER);
    public static final Rectangle A4 = new Rectangle(com.lowagie.text.PageSize.A4);
    public static final Rectangle LEGAL = new Rectangle(com.lowagie.text.PageSize.LEGAL);
    public static final Rectangle A3 = new Rectangle(com.lowagie.text.PageSize.A3);
    public static final Rectangle A5 = new Rectangle(com.lowagie.text.PageSize.A5);
}
