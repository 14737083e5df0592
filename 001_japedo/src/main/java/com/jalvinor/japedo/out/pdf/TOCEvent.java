package com.jalvinor.japedo.out.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the table of contents from the generic tags "level|text|key" of the printed chunks.
 */
public class TOCEvent extends PdfPageEventHelper {

    private List<TocEntry> toc = new ArrayList<>();

    @Override
    public void onGenericTag(PdfWriter writer, Document document, Rectangle rect, String tag) {
        // The text may itself hold "|", so it lies between the first and the last one.
        int first = tag.indexOf('|');
        int last = tag.lastIndexOf('|');
        toc.add(new TocEntry(Integer.parseInt(tag.substring(0, first)), tag.substring(first + 1, last),
                tag.substring(last + 1), writer.getPageNumber()));
    }

    public List<TocEntry> getTOC() {
        return toc;
    }

}
