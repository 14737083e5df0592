package com.jalvinor.japedo.out.pdf;

import com.jalvinor.japedo.core.LogLevel;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.DottedLineSeparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.logging.Logger;

/**
 * Prints the table of contents and moves it to the beginning of the PDF.
 */
public class ContentTable {

	private static final Logger LOG = Logger.getLogger(ContentTable.class.getName());

	private int tocPageNumber;

	/**
	 * Prints the table of contents on a new page.
	 * 
	 * @param writer The PdfWriter that will write the content.
	 * @param document The Document to print the table of contents into.
	 * @param event The TOCEvent that has collected all the information for the
	 *            table of contents
	 */
	public void print(PdfWriter writer, Document document, TOCEvent event) {
		document.newPage();
		writer.setPageEvent(null);
		document.add(new Paragraph("Table of Contents", PdfPresentator.TITLEFONT1));
		tocPageNumber = writer.getPageNumber();
		Chunk dottedLine = new Chunk(new DottedLineSeparator());
		List<TocEntry> entries = event.getTOC();
		for (TocEntry entry : entries) {
			Chunk c = new Chunk(entry.getText(), PdfPresentator.LINKFONT);
			c.setLocalGoto(entry.getKey());
			Paragraph p = new Paragraph();
			p.add(c);
			p.setIndentationLeft(entry.getLevel() * 20);
			p.add(dottedLine);
			p.add(String.valueOf(entry.getPageNumber()));
			document.add(p);
		}
	}

	/**
	 * Moves the TOC to the beginning
	 * 
	 * @param source the PDF with the TOC at the end
	 * @param target the PDF to write with the TOC after the first page
	 */
	public void moveToBegin(final File source, final File target) throws IOException {
		// we create a reader for the document, and the target only once it could be read
		try (PdfReader reader = new PdfReader(source.getPath()); OutputStream o = new FileOutputStream(target)) {
			int n = reader.getNumberOfPages();
			LOG.log(LogLevel.DEBUG, "NumberOfPages: " + n);
			reader.selectPages(String.format("1,%s-%s, 2-%s", tocPageNumber, n, tocPageNumber - 1));
			PdfStamper stamper = new PdfStamper(reader, o);
			stamper.close();
		}
	}

}
