/*
 * Drives the PDF output: the constructor fixes which sections to print from a comma-separated
 * format string, and generateOutputPresentation loads the icon images, writes a title page and
 * prints each application through JavaPrinter and DatabasePrinter into a temporary file. A
 * TOCEvent registered after the title page receives the tagged headings, ContentTable prints them
 * as a contents section, and moveToBegin produces the final file in the configured output
 * directory. The public static fonts and images are shared state for the printing classes, and the
 * images are only set once generateOutputPresentation has started.
 */
package com.jalvinor.japedo.out.pdf;

import com.jalvinor.japedo.config.PropertiesConfig;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class PdfPresentator {

    private static final Logger LOG = Logger.getLogger(PdfPresentator.class.getName());

    public static final Font TITLEFONT0 = FontFactory.getFont("Helvetica-Bold", 28, Color.BLACK);

    public static final Font TITLEFONT1 = FontFactory.getFont("Helvetica-Bold", 23, Color.BLACK);

    public static final Font TITLEFONT2 = FontFactory.getFont("Helvetica", 20, Color.BLACK);

    public static final Font TITLEFONT3 = FontFactory.getFont("Helvetica", 17, Color.BLACK);

    public static final Font TITLEFONT4 = FontFactory.getFont("Helvetica", 14, Color.BLACK);

    /**
     * Indexed by heading level 0 to 4 in Printer.createLinkChunk; the entries repeat the sizes of
     * TITLEFONT0 to TITLEFONT4, largest first.
     */
    public static final List<Font> TITLEFONTS = List.of(
            FontFactory.getFont("Helvetica-Bold", 28, Color.BLACK),
            FontFactory.getFont("Helvetica-Bold", 23, Color.BLACK),
            FontFactory.getFont("Helvetica", 20, Color.BLACK),
            FontFactory.getFont("Helvetica", 17, Color.BLACK),
            FontFactory.getFont("Helvetica", 14, Color.BLACK));

    public static final Font LINKFONT = FontFactory.getFont("Helvetica", 12, new Color(38, 140, 218));

    public static final Font TABLETITLE0 = FontFactory.getFont("Helvetica-Bold", 20, Color.BLACK);

    public static final Font TABLETITLE1 = FontFactory.getFont("Helvetica-Bold", 14, Color.BLACK);

    public static final Font TABLETITLE2 = FontFactory.getFont("Helvetica-Bold", 10, Color.BLACK);

    public static Image PKIMG;

    public static Image FKIMG;

    public static Image CHECKEDIMG;

    public static Image UNCHECKEDIMG;

    private List<String> formats;

    /**
     * Section names are later matched exactly and case-sensitively; for example "PDF-JPA, PDF-DB"
     * becomes ["PDF-JPA", "PDF-DB"] once the spaces around the comma are trimmed.
     */
    public PdfPresentator(String format) {
        String[] f = format.split(",");
        formats = Arrays.asList(f);
        formats = formats.stream().map(s -> s.trim()).collect(Collectors.toList());
    }

    public void generateOutputPresentation(List<JpaApplication> appList, PropertiesConfig config) throws Exception {
        // Each call reloads all four icons into the static fields and scales them to 20 by 20
        // points before any page is written.
        PKIMG = Image.getInstanceFromClasspath("japedo-resources/pk-t.png");
        FKIMG = Image.getInstanceFromClasspath("japedo-resources/fk-t.png");
        CHECKEDIMG = Image.getInstanceFromClasspath("japedo-resources/checked-t.png");
        UNCHECKEDIMG = Image.getInstanceFromClasspath("japedo-resources/unchecked-t.png");
        PKIMG.scaleAbsolute(20f, 20f);
        FKIMG.scaleAbsolute(20f, 20f);
        CHECKEDIMG.scaleAbsolute(20f, 20f);
        UNCHECKEDIMG.scaleAbsolute(20f, 20f);

        // A4 with 30 pt left and right margins and 50 pt top and bottom; Printer.printImage
        // subtracts these 60 pt of side margin when it limits diagram width.
        Document document = new Document(PageSize.A4, 30, 30, 50, 50);
        // Everything is written to a temp file first, which is deleted at the end. The target
        // file is only passed to moveToBegin, after the content table has been printed.
        File tempFile = File.createTempFile("japedo-temp", "pdf");
        try (OutputStream out = new FileOutputStream(tempFile)) {
            // The final path is the output directory plus the file name with .pdf appended, e.g.
            // directory out and name shop give out/shop.pdf.
            File file = new File(new File(config.getOutputDirectory()), config.getOutputFilename() + ".pdf");

            PdfWriter writer = PdfWriter.getInstance(document, out);
            document.open();

            printTitlePage(writer, document, config.getOutputFilename());
            document.newPage();

            // Registered only after the title page, so that page produces no contents entries;
            // every heading added from here on with a generic tag is reported to this event.
            TOCEvent event = new TOCEvent();
            writer.setPageEvent(event);

            for (JpaApplication app : appList) {
                printJpaApplication(writer, document, app);
            }

            ContentTable contentTable = new ContentTable();
            contentTable.print(writer, document, event);

            writer.getDirectContent().sanityCheck();
            document.close();

            contentTable.moveToBegin(tempFile, file);
        } catch (DocumentException | IOException de) {
            LOG.log(LogLevel.ERROR, de.getMessage(), de);
            // The exception is logged and then rethrown unchanged, so the caller still sees the
            // failure.
            throw de;
        } finally {
            tempFile.delete();
        }
    }

    private void printJpaApplication(PdfWriter writer, Document document, JpaApplication app)
            throws DocumentException, IOException {
        String title = "Application " + app.getName();
        Chunk c = new Chunk(title, TITLEFONT1);
        // The tag has the form level|text|destination, the same layout Printer.createLinkChunk
        // builds; here it is level 1 with destination "1-" plus the title, matching the local
        // destination set next, e.g. "1|Application shop|1-Application shop".
        String tag = "1|" + title + "|1-" + title;
        c.setGenericTag(tag);
        c.setLocalDestination("1-" + title);
        document.add(new Paragraph(c));
        document.add(new Paragraph("created " + app.getDate()));

        // Each section prints only when the format list names it or the catch-all PDF, and only if
        // there is content: JPA classes for the Java part, database metadata for the database
        // part; the page break between them happens even when neither prints.
        if (formats.contains("PDF-JPA") || formats.contains("PDF")) {
            if (!app.getAllJpaClasses().isEmpty()) {
                JavaPrinter javaPrinter = new JavaPrinter(writer, document, app);
                javaPrinter.printJava();
            }
        }
        document.newPage();

        if (formats.contains("PDF-DB") || formats.contains("PDF")) {
            if (app.getDatabase().getMetaData() != null) {
                DatabasePrinter dbPrinter = new DatabasePrinter(writer, document, app);
                dbPrinter.printDatabase();
            }
        }
    }

    private void printTitlePage(PdfWriter writer, Document document, String name)
            throws DocumentException, IOException {
        Paragraph spacer = new Paragraph(" ");
        document.add(spacer);
        Chunk c = new Chunk("Japedo Persistence Documentation", TITLEFONT0);
        Paragraph heading = new Paragraph(c);
        heading.setAlignment("Center");
        heading.setSpacingBefore(100f);
        document.add(heading);

        c = new Chunk(name, TITLEFONT0);
        Paragraph nameParagraph = new Paragraph(c);
        nameParagraph.setAlignment("Center");
        document.add(nameParagraph);

        // Centers the 200 pt logo by taking half the A4 width minus half the logo width, about
        // 197.5 on the 595 pt page; it is drawn on the direct content at y 250, outside the
        // paragraph flow.
        float imgX = PageSize.A4.getWidth() / 2f - 100;
        Image img = Image.getInstanceFromClasspath("japedo-resources/japedo_logo_x512.png");
        writer.getDirectContent().addImage(img, 200f, .0f, 0f, 200f, imgX, 250f);
    }
}
