// Stand-in for iText 5's Rectangle (iText 5 is AGPL): hands on to OpenPDF.
package com.itextpdf.text;

public class Rectangle extends com.lowagie.text.Rectangle {

    public Rectangle(float width, float height) {
        super(width, height);
    }

    Rectangle(com.lowagie.text.Rectangle rectangle) {
        super(rectangle);
    }
}
