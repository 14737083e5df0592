/*
 * Base for the section printers: it holds the writer, document and application they share and
 * offers helpers that add content straight into the open document. Title boxes are tables whose
 * header rows get a GradientColorTableEvent, body cells come from prepareTableCell with the gray
 * cell gradient, and headings from createLinkChunk carry a generic tag and a named destination so
 * they can be listed and linked. printDiagram adds a one-cell heading table and then renders SVG
 * text into a vector image through Batik.
 */
package com.jalvinor.japedo.out.pdf;

import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.ImgTemplate;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.logging.Logger;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.print.PrintTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;

public abstract class Printer {

    private static final Logger LOG = Logger.getLogger(Printer.class.getName());
    
    protected PdfWriter writer;

    protected Document document;

    protected JpaApplication app;

    public Printer(PdfWriter wr, Document doc, JpaApplication ap) {
        writer = wr;
        document = doc;
        app = ap;
    }

    protected void printDiagram(String svg, Color leftColor, Color rightColor, String title) throws IOException {
        // A null SVG skips both the heading and the image, so no empty diagram box is printed.
        if (svg == null)
            return;

        PdfPTable tbl = new PdfPTable(1);
        GradientColorTableEvent tableEvent = new GradientColorTableEvent(leftColor, rightColor);
        tbl.setTableEvent(tableEvent);
        tbl.setWidthPercentage(100f);
        tbl.setSpacingBefore(40f);
        PdfPCell head = new PdfPCell(new Phrase(title, PdfPresentator.TABLETITLE1));
        head.setPaddingLeft(10f);
        head.setPaddingBottom(10f);
        head.setPaddingTop(10f);
        head.setHorizontalAlignment(Element.ALIGN_LEFT);
        tbl.addCell(head);
        document.add(tbl);

        printImage(svg);
    }

    protected void printImage(String svg) throws IOException {
        // generate SVG image
        int svgWidth = 234;
        int svgHeight = 85;
        // Usable width is the page width minus the 60 pt of left and right margin set in
        // PdfPresentator.
        int pageWidth = (int) (document.getPageSize().getWidth() - 60);
        Reader svgReader = new StringReader(svg);
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
        org.w3c.dom.Document svgDocument = factory.createDocument(null, svgReader);
        String viewBox = svgDocument.getDocumentElement().getAttribute("viewBox");
        String[] viewBoxValues = viewBox.split(" ");
        if (viewBoxValues.length > 3) {
            svgWidth = Integer.parseInt(viewBoxValues[2]);
            svgHeight = Integer.parseInt(viewBoxValues[3]);
        }
        // Wide diagrams shrink with their aspect ratio kept, multiplying before dividing to limit
        // integer rounding: a 1070 by 400 viewBox with 535 pt usable width gives width 535 and
        // height 400*535/1070 = 200; narrower diagrams keep their own size.
        if (svgWidth > pageWidth) {
            svgHeight = svgHeight * pageWidth / svgWidth;
            svgWidth = pageWidth;
        }
        PdfTemplate template = PdfTemplate.createTemplate(writer, svgWidth, svgHeight);
        Graphics2D g2 = template.createGraphics(svgWidth, svgHeight);
        // transcode with no output only loads the SVG document into the transcoder; print then
        // renders page 0 into the template's Graphics2D on a paper exactly the template's size.
        PrintTranscoder prm = new PrintTranscoder();
        TranscoderInput ti = new TranscoderInput(svgDocument);
        prm.transcode(ti, null);
        PageFormat pg = new PageFormat();
        Paper pp = new Paper();
        pp.setSize(svgWidth, svgHeight);
        pp.setImageableArea(0, 0, svgWidth, svgHeight);
        pg.setPaper(pp);
        prm.print(g2, pg, 0);
        // Disposing the graphics finishes writing the drawing into the template before it is
        // wrapped and added.
        g2.dispose();

        ImgTemplate img = new ImgTemplate(template);
        document.add(img);
    }

    protected PdfPTable printTableTitleBox(float[] colsizes, Color left, Color right, List<String> titles,
            Font titleFont, Integer... colspans) {
        // Same as the other overload without a custom phrase, so the first title becomes the
        // heading text.
        return printTableTitleBox(colsizes, null, left, right, titles, titleFont, colspans);
    }

    /**
     * titles[0] is the main heading, replaced by phrase when one is given, spanning colspans[0]
     * columns or the whole table; titles[1] onward form a second header row of centered
     * subheadings where colspans[i] is the span of titles[i], defaulting to 1; header rows repeat
     * on each page the table spans.
     */
    protected PdfPTable printTableTitleBox(float[] colsizes, Phrase phrase, Color left, Color right,
            List<String> titles, Font titleFont, Integer... colspans) {
        PdfPTable tbl = new PdfPTable(colsizes);
        GradientColorTableEvent tableEvent = new GradientColorTableEvent(left, right);
        tbl.setTableEvent(tableEvent);
        tbl.setHeaderRows(titles.size() == 1 ? 1 : 2);
        tbl.setWidthPercentage(100f);
        tbl.setSpacingBefore(40f);

        PdfPCell head1;
        if (phrase != null) {
            head1 = new PdfPCell(phrase);
        } else {
            head1 = new PdfPCell(new Phrase(titles.get(0), titleFont));
        }
        head1.setColspan(colspans.length > 0 ? colspans[0] : colsizes.length);
        head1.setPaddingLeft(10f);
        head1.setPaddingBottom(10f);
        head1.setPaddingTop(10f);
        if (titles.size() > 1) {
            // The main heading's bottom border and the subheadings' top border are removed so the
            // two rows read as one box.
            head1.setBorderWidthBottom(0f);
        }
        head1.setHorizontalAlignment(Element.ALIGN_LEFT);
        tbl.addCell(head1);

        if (titles.size() > 1) {
            PdfPCell head2 = new PdfPCell(new Phrase(titles.get(1), PdfPresentator.TABLETITLE2));
            head2.setPaddingBottom(5f);
            head2.setPaddingTop(5f);
            head2.setBorderWidthTop(0f);
            head2.setBorderWidthRight(0f);
            head2.setHorizontalAlignment(Element.ALIGN_CENTER);
            head2.setColspan(colspans.length > 1 ? colspans[1] : 1);
            // A single heading is added once, as the last one below.
            if (titles.size() > 2) {
                tbl.addCell(head2);
            }

            // One cell object is reused for every subheading, which works because addCell stores a
            // copy; for titles [T, A, B, C] it adds A above, B in this loop with its left border
            // removed, then C below, leaving no vertical borders between the subheadings.
            for (int i = 2; i < titles.size() - 1; i++) {
                head2.setPhrase(new Phrase(titles.get(i), PdfPresentator.TABLETITLE2));
                head2.setBorderWidthLeft(0f);
                head2.setColspan(colspans.length > i ? colspans[i] : 1);
                tbl.addCell(head2);
            }

            head2.setPhrase(new Phrase(titles.get(titles.size() - 1), PdfPresentator.TABLETITLE2));
            // Only the last subheading gets a right border again, copied from the bottom width,
            // which this method never changes, so the box closes on the right.
            head2.setBorderWidthRight(head2.getBorderWidthBottom());
            head2.setColspan(colspans.length > titles.size() - 1 ? colspans[titles.size() - 1] : 1);
            tbl.addCell(head2);
        }

        return tbl;
    }

    /**
     * Each call returns a new cell with its own gradient event, usable as a style template whose
     * phrase addTableCells replaces for every value.
     */
    protected PdfPCell prepareTableCell() {
        PdfPCell cell = new PdfPCell();
        GradientGrayColorCellEvent cellEvent = new GradientGrayColorCellEvent();
        cell.setCellEvent(cellEvent);
        cell.setPaddingBottom(2f);
        cell.setPaddingTop(2f);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setMinimumHeight(24f);

        return cell;
    }

    protected PdfPCell createFirstTableCell(String title) {
        PdfPCell cell = new PdfPCell(new Phrase(title));
        cell.setPaddingLeft(5f);
        cell.setPaddingBottom(5f);
        cell.setPaddingTop(3f);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setBorder(PdfPCell.NO_BORDER);
        return cell;
    }

    /**
     * level picks a font from TITLEFONTS, so it must be 0 to 4; the destination joins application
     * name, groupId and title, e.g. app shop, groupId -E-, title Customer at level 2 give the tag
     * "2|Customer|shop-E-Customer".
     */
    protected Chunk createLinkChunk(String title, int level, String groupId) {
        Chunk c = new Chunk(title, PdfPresentator.TITLEFONTS.get(level));
        String tag = level + "|" + title + "|" + app.getName() + groupId + title;
        c.setGenericTag(tag);
        c.setLocalDestination(app.getName() + groupId + title);
        return c;
    }

    protected void addTableCells(PdfPTable tbl, PdfPCell cell, String... values) {
        // A pair of exactly two values whose second is null or empty adds no cells at all; any
        // other number of values is added as given, each with the same cell styling.
        if (values.length == 2 && (values[1] == null || values[1].length() == 0))
            return;

        for (String value : values) {
            cell.setPhrase(new Phrase(value));
            tbl.addCell(cell);
        }
    }
    
    /**
     * Returns the short class name without package part.
     *
     * @param name the full class name
     * @return the short class name
     */
    protected String shortName(String name) {
        int pos = name.lastIndexOf(".");
        // pos > 0 leaves names without a dot unchanged; "com.x.Foo" yields "Foo", and a name whose
        // only dot is the first character, such as ".Foo", is returned whole.
        if (pos > 0) {
            return name.substring(pos +1);
        }
        return name;
    }
    
}
