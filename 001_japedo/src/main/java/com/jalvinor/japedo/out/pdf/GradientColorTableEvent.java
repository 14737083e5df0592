/*
 * Paints a horizontal gradient from leftColor to rightColor behind a table's header rows on the
 * background canvas, so header text drawn later sits on top of the colour band; Printer attaches
 * one to each title box and diagram heading table it builds.
 */
package com.jalvinor.japedo.out.pdf;

import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPTableEvent;
import com.lowagie.text.pdf.PdfShading;
import com.lowagie.text.pdf.PdfShadingPattern;

import java.awt.Color;
import java.util.logging.Logger;

public class GradientColorTableEvent implements PdfPTableEvent {

    private static final Logger LOG = Logger.getLogger(GradientColorTableEvent.class.getName());

    private Color leftColor;

    private Color rightColor;
    
    public GradientColorTableEvent(Color l, Color r) {
        leftColor = l;
        rightColor = r;
    }
    

    public void tableLayout(PdfPTable table, float[][] widths, float[] heights, int headerRows, int rowStart, com.lowagie.text.pdf.PdfContentByte[] canvases) {
        PdfContentByte canvas = canvases[PdfPTable.BACKGROUNDCANVAS];
        // heights holds the y positions of the row borders from the top down, so heights[0] to
        // heights[headerRows] spans the header; a table with no header rows still gets its first
        // row shaded.
        if (headerRows == 0)
            headerRows = 1;
        PdfShading axial = PdfShading.simpleAxial(canvas.getPdfWriter(), widths[0][0], heights[0],
                widths[0][0] + table.getTotalWidth(), heights[headerRows], leftColor, rightColor, true, true);
        PdfShadingPattern pattern = new PdfShadingPattern(axial);
        canvas.setShadingFill(pattern);
        canvas.rectangle(widths[0][0], heights[headerRows], table.getTotalWidth(), heights[0] - heights[headerRows]);
        canvas.fill();
    }

}
