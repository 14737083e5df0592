/*
 * Fills each cell it is attached to with a vertical gradient, white at the top and light gray at
 * the bottom, on the table's background canvas beneath the cell content; Printer.prepareTableCell
 * attaches a new one to each cell it creates.
 */
package com.jalvinor.japedo.out.pdf;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfShading;
import com.lowagie.text.pdf.PdfShadingPattern;

import java.awt.Color;
import java.util.logging.Logger;

public class GradientGrayColorCellEvent implements PdfPCellEvent {

    private static final Logger LOG = Logger.getLogger(GradientGrayColorCellEvent.class.getName());

    private static final Color HIGHCOLOR = new Color(255, 255, 255);

    private static final Color LOWCOLOR = new Color(238, 238, 238);
    
    public void cellLayout(PdfPCell cell, Rectangle position, com.lowagie.text.pdf.PdfContentByte[] canvases) {
        PdfContentByte canvas = canvases[PdfPTable.BACKGROUNDCANVAS];
        PdfShading axial = PdfShading.simpleAxial(canvas.getPdfWriter(), position.getLeft(), position.getTop(),
                position.getLeft(), position.getBottom(), HIGHCOLOR, LOWCOLOR, true, true);
        PdfShadingPattern pattern = new PdfShadingPattern(axial);
        canvas.setShadingFill(pattern);
        // The rectangle starts at the bottom edge, which is top minus height, and spans the full
        // cell, so the shading covers exactly the cell's bounds.
        canvas.rectangle(position.getLeft(), position.getTop() - position.getHeight(), position.getWidth(), position.getHeight());
        canvas.fill();
    }

}
