/*
 * Renders the database part of the generated PDF: a heading, a metadata box, the schema diagram,
 * one page group per table and per view, one page per sequence, and finally extra
 * table-of-contents entries for partitioned tables. printDatabase is the only public entry point
 * and fixes the order of these steps. Every printer writes into the document and writer inherited
 * from Printer and reads the model through app. Most boxes are built by reusing one template cell:
 * its phrase is changed and it is added again. partitionTocEntries is filled while tables are
 * printed and read only at the end, so the partition references must be printed after the tables.
 */
package com.jalvinor.japedo.out.pdf;

import com.jalvinor.japedo.model.db.Column;
import com.jalvinor.japedo.model.db.Constraint;
import com.jalvinor.japedo.model.db.Index;
import com.jalvinor.japedo.model.db.MetaData;
import com.jalvinor.japedo.model.db.Partition;
import com.jalvinor.japedo.model.db.PartitionDefinition;
import com.jalvinor.japedo.model.db.Sequence;
import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.IdGenerator;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

public class DatabasePrinter extends Printer {

    private static final Logger  LOG              = Logger.getLogger(DatabasePrinter.class
            .getName());

    /**
     * The two yellow tones passed as gradient endpoints to every database box, the lighter one
     * first; keeping all database tables on this pair separates them visually from other sections.
     */
    public final static Color   DATABASELEFT     = new Color(255, 254, 217);

    public final static Color   DATABASERIGHT    = new Color(255, 254, 128);

    /**
     * Translates the enum constant name of a constraint's delete or update rule into SQL wording;
     * importedKeyRestrict is shown as NO ACTION. The map is immutable, and a rule name missing
     * from it yields null from get.
     */
    private final static Map<String, String> RULES = Map.of("importedNoAction", "NO ACTION",
            "importedKeyCascade", "CASCADE",
            "importedKeySetNull", "SET NULL",
            "importedKeySetDefault", "SET DEFAULT", "importedKeyRestrict", "NO ACTION");

    /**
     * Collects one level 4 entry per partitioned table or view while printTables runs;
     * printPartitionRefs later appends them to the table of contents under a single Partitions
     * heading. The list lives as long as this printer and is never cleared.
     */
    private List<TocEntry> partitionTocEntries = new ArrayList<>();

    public DatabasePrinter(final PdfWriter wr, final Document doc,
            final JpaApplication ap) {
        super(wr, doc, ap);
    }

    /**
     * prints the database section: metadata, diagram, tables, views, sequences
     * and the partition references of the table of contents
     * 
     * @throws DocumentException
     * @throws IOException
     */
    public void printDatabase() throws DocumentException, IOException {
        // Level 2 heading of the section; the level and the "-2-" key infix are handed to
        // createLinkChunk from Printer.
        Chunk c = createLinkChunk("Database", 2, "-2-");
        Paragraph p = new Paragraph(c);
        p.setSpacingBefore(20f);
        document.add(p);

        printDatabaseMetaData();
        // An empty paragraph used only to put 60 points of space between the metadata box and the
        // diagram.
        p = new Paragraph();
        p.setSpacingBefore(60f);
        document.add(p);
        printImage(app.getDatabase().getSvgDiagram());

        // Views go through the same printer as tables, so partitioned views also feed
        // partitionTocEntries.
        printTables("Tables", app.getDatabase().getTables().values());
        printTables("Views", app.getDatabase().getViews().values());
        printSequences();
        // Must come last: it reads the partition entries that the table and view printing
        // collected.
        printPartitionRefs();
    }

    private void printPartitionRefs() {
        if (partitionTocEntries.isEmpty()) {
            return;
        }
        // The cast assumes the writer's page event is still the TOCEvent; ContentTable.print sets
        // the event to null, so this has to run before the contents are printed. The entries are
        // appended after everything already in the list, so they appear at its end.
        TOCEvent tocEvent = (TOCEvent) writer.getPageEvent();
        // The heading entry takes the page that is current now, which is the last page written by
        // printSequences.
        TocEntry title = new TocEntry(3, "Partitions", app.getName() + "-3-Partitions",
                writer.getPageNumber());
        tocEvent.getTOC().add(title);

        for (TocEntry entry : partitionTocEntries) {
            tocEvent.getTOC().add(entry);
        }
    }

    private void printSequences() {
        // The heading starts a fresh page, and the loop ends each sequence with another page
        // break, so each sequence gets its own page.
        document.newPage();
        Chunk c = createLinkChunk("Sequences", 3, "-3-");
        Paragraph p = new Paragraph(c);
        p.setSpacingAfter(30f);
        document.add(p);
        for (Sequence seq : app.getDatabase().getSequences().values()) {
            printSequence(seq);
            document.newPage();
        }
    }

    private void printSequence(Sequence seq) {
        PdfPTable tbl = printTableTitleBox(new float[] { 30, 70 },
                DATABASELEFT, DATABASERIGHT, List.of("Sequence"),
                PdfPresentator.TABLETITLE0);

        // The Name cell is added and then reused as a template for every following row; this works
        // because PdfPTable.addCell stores a copy of the cell, so later setPhrase calls do not
        // change rows already added.
        PdfPCell cell = createFirstTableCell("Name");
        tbl.addCell(cell);
        Chunk c = createLinkChunk(seq.getQualifiedName(), 4,
                "-se-");
        cell.setPhrase(new Phrase(c));
        tbl.addCell(cell);

        addTableCells(tbl, cell, "Start Value", "" + seq.getStartValue());
        addTableCells(tbl, cell, "Min Value", "" + seq.getMinValue());
        addTableCells(tbl, cell, "Max Value", "" + seq.getMaxValue());
        addTableCells(tbl, cell, "Increment Value", "" + seq.getIncrementValue());

        // The label row is added as soon as the sequence lists any generator ids, even if none of
        // them resolve; in that case the value cell gets an empty phrase.
        if (!seq.getIdGeneratorIds().isEmpty()) {
            cell.setPhrase(new Phrase("Sequence Generators"));
            tbl.addCell(cell);
            boolean comma = false;
            Phrase ph = new Phrase();
            for (String s : seq.getIdGeneratorIds()) {
                // Linear search over all id generators for the one whose id matches; an id with no
                // match is skipped without output.
                Optional<IdGenerator> opt = app.getIdGenerators().values().stream()
                        .filter(gen -> gen.getId().equals(s)).findFirst();
                if (opt.isPresent()) {
                    // The flag is only set after the first resolved generator, so separators go
                    // between links and never before the first one. Example: ids A and B both
                    // resolve to give "A, B".
                    if (comma) {
                        ph.add(new Chunk(", "));
                    }
                    comma = true;
                    Chunk ch = new Chunk(opt.get().getQualifiedName(),
                            PdfPresentator.LINKFONT);
                    // The link key is the application name, "-id-" and the generator's qualified
                    // name, so it only works if the generator section defines a destination with
                    // the same text.
                    ch.setLocalGoto(app.getName() + "-id-"
                            + opt.get().getQualifiedName());
                    ph.add(ch);
                }
            }
            cell.setPhrase(ph);
            tbl.addCell(cell);
        }

        document.add(tbl);

    }

    private void printTables(String title, Collection<Table> tables) throws IOException {
        // One page holds only the section heading; the loop then starts each table or view on its
        // own page and breaks the page again after its diagram.
        document.newPage();
        Chunk c = createLinkChunk(title, 3, "-3-");
        Paragraph p = new Paragraph(c);
        p.setSpacingAfter(30f);
        document.add(p);

        for (Table table : tables) {
            document.newPage();
            // The fixed order puts the summary box first, then columns, indexes, constraints, the
            // optional partitioning boxes and finally the table diagram.
            printTable(table);
            printColumns(table);
            printIndexes(table);
            printConstraints(table);
            printPartitioning(table);
            printDiagram(table.getSvgDiagram(), DATABASELEFT, DATABASERIGHT, "Table Diagram");
            document.newPage();
        }
    }

    private void printPartitioning(Table table) {
        // Tables without a partition definition get no partitioning box at all, and no
        // table-of-contents entry either.
        PartitionDefinition partdef = table.getDatabase()
                .findPartitionDefinition(table.getPartitionId());
        if (partdef == null) {
            return;
        }
        PdfPTable tbl = printTableTitleBox(new float[] { 40, 60 },
                DATABASELEFT, DATABASERIGHT, List.of("Partitioning"),
                PdfPresentator.TABLETITLE1);

        PdfPCell cell = createFirstTableCell("Table Name");
        tbl.addCell(cell);
        String title = partdef.getTableName();
        Chunk c = new Chunk(title);
        // The table name becomes a named destination so the partition entry collected below can
        // link to it; the entry records the page that is current while the box is being built.
        c.setLocalDestination(app.getName() + "-pa-" + title);
        TocEntry toc = new TocEntry(4, title, app.getName() + "-pa-" + title,
                writer.getPageNumber());
        partitionTocEntries.add(toc);
        cell.setPhrase(new Phrase(c));
        tbl.addCell(cell);

        addTableCells(tbl, cell, "Type", partdef.getPartitionType());
        addTableCells(tbl, cell, "Tablespace", partdef.getTableSpace());
        addTableCells(tbl, cell, "Partition Count", "" + partdef.getPartitionCount());
        if (partdef.getInterval() != null) {
            addTableCells(tbl, cell, "Interval", partdef.getInterval());
        }
        if (!partdef.getKeyColumnNames().isEmpty()) {
            // Each pair is written with a leading ", " that substring(2) then strips. Example: ID
            // to NUMBER and DT to DATE gives ", ID (NUMBER), DT (DATE)", shown as "ID (NUMBER), DT
            // (DATE)". The isEmpty check keeps substring from running on an empty string.
            String col = "";
            for (Map.Entry<String, String> entry : partdef.getKeyColumnNames().entrySet()) {
                col += ", " + entry.getKey() + " (" + entry.getValue() + ")";
            }
            addTableCells(tbl, cell, "Partition Columns (Type)", col.substring(2));
        }
        // Both sub-partition rows depend on the sub-partition type being set; the count is not
        // checked on its own.
        if (partdef.getSubpartitionType() != null) {
            addTableCells(tbl, cell, "Sub-Partition Type",
                    partdef.getSubpartitionType());
        }
        if (partdef.getSubpartitionType() != null) {
            addTableCells(tbl, cell, "Sub-Partition Count",
                    "" + partdef.getSubpartitionCount());
        }
        if (!partdef.getSubpartitionKeyColumnNames().isEmpty()) {
            String col = "";
            for (Map.Entry<String, String> entry : partdef.getSubpartitionKeyColumnNames()
                    .entrySet()) {
                col += ", " + entry.getKey() + " (" + entry.getValue() + ")";
            }
            addTableCells(tbl, cell, "Sub-Partition Columns (Type)", col.substring(2));
        }

        document.add(tbl);

        // Partitions and sub-partitions are shown as separate boxes after the definition box; an
        // empty set prints nothing.
        printPartitions(partdef.getPartitions(), "Partitions");
        printPartitions(partdef.getSubPartitions(), "Sub-Partitions");
    }

    private void printPartitions(Set<Partition> partitions, String title) {
        // Returning here also protects the iterator().next() call below, which would fail on an
        // empty set.
        if (partitions.isEmpty()) {
            return;
        }
        PdfPTable tbl;
        int colspan = 5;
        // The default layout has five columns: name, position, row count, average row length and
        // high value. The titles list holds the box heading plus one header for each column, so it
        // has one more entry than widths.
        float[] widths = new float[] { 10, 10, 10, 10, 60 };
        List<String> titles = List.of(title, "Name", "Position", "Nbr Rows",
                "Avg Row Length", "High Value");
        // The layout for the whole box is chosen from whichever partition the set yields first. If
        // that partition has a sub-partition name, the box switches to seven columns by adding
        // sub-name and sub-position.
        if (partitions.iterator().next().getSubPartitionName() != null) {
            colspan = 7;
            widths = new float[] { 10, 10, 30, 10, 10, 10, 20 };
            titles = List.of(title, "Name", "Position", "Sub-Name", "Sub-Position",
                    "Nbr Rows", "Avg Row Length", "High Value");
        }
        tbl = printTableTitleBox(widths, DATABASELEFT, DATABASERIGHT,
                titles, PdfPresentator.TABLETITLE1);

        PdfPCell cell1 = prepareTableCell();

        // Each row adds exactly colspan cells, two plus an optional two plus three, so the rows
        // stay aligned with the widths chosen above.
        for (Partition p : partitions) {
            addTableCells(tbl, cell1, p.getPartitionName(), "" + p.getPosition());
            if (colspan == 7) {
                addTableCells(tbl, cell1, p.getSubPartitionName(),
                        "" + p.getSubPosition());
            }
            addTableCells(tbl, cell1, "" + p.getNbrOfRows(), "" + p.getAvgRowLength(),
                    "" + p.getHighValue());
        }

        document.add(tbl);
    }

    private void printConstraints(Table table) {
        // Each row below adds seven cells to match the seven widths: key icon, column, constraint
        // name, referenced table, referenced column, delete rule and update rule.
        PdfPTable tbl = printTableTitleBox(
                new float[] { 5, 15, 30, 15, 15, 10, 10 }, DATABASELEFT,
                DATABASERIGHT, List.of("Constraints", "Column", "Name",
                        "PK Table", "PK Column", "Delete Rule", "Update Rule"),
                PdfPresentator.TABLETITLE1, 7, 2);
        PdfPCell cell = prepareTableCell();
        PdfPCell imgCell;
        GradientGrayColorCellEvent cellEvent = new GradientGrayColorCellEvent();

        for (Constraint con : table.getConstraints()) {
            Image image;
            // A constraint that references another table gets the foreign key icon; any other
            // constraint gets the primary key icon.
            if (con.getPkTableId() != null) {
                image = PdfPresentator.FKIMG;
            } else {
                image = PdfPresentator.PKIMG;
            }
            imgCell = new PdfPCell(cell);
            imgCell.setPhrase(null);
            imgCell.setBorderWidthRight(0f);
            imgCell = new PdfPCell(image, false);
            imgCell.setCellEvent(cellEvent);
            imgCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            imgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            // The icon cell has no right border and the column cell has no left border, so the two
            // look like one cell.
            imgCell.setBorderWidthRight(0f);
            tbl.addCell(imgCell);

            PdfPCell colCell = new PdfPCell(cell);
            colCell.setPhrase(new Phrase(con.getColumn()));
            colCell.setBorderWidthLeft(0f);
            tbl.addCell(colCell);
            cell.setPhrase(new Phrase(con.getName()));
            tbl.addCell(cell);
            // The referenced table becomes a link whose key uses the same "-db-" infix that
            // printTable passes to createLinkChunk for a table's name.
            if (con.getPrimaryKeyTable() != null) {
                Chunk c = new Chunk(con.getPrimaryKeyTable(), PdfPresentator.LINKFONT);
                c.setLocalGoto(app.getName() + "-db-" + con.getPrimaryKeyTable());
                cell.setPhrase(new Phrase(c));
            } else {
                // The shared cell's phrase is cleared explicitly; otherwise the constraint name
                // set above would show up again in the referenced-table column.
                cell.setPhrase(null);
            }
            tbl.addCell(cell);
            cell.setPhrase(new Phrase(con.getPrimaryKeyColumn()));
            tbl.addCell(cell);

            // A missing rule gives an empty cell; otherwise the enum name is translated through
            // RULES.
            cell.setPhrase(con.getDeleteRule() == null ? null
                    : new Phrase(RULES.get(con.getDeleteRule().name())));
            tbl.addCell(cell);

            cell.setPhrase(con.getUpdateRule() == null ? null
                    : new Phrase(RULES.get(con.getUpdateRule().name())));
            tbl.addCell(cell);
        }

        document.add(tbl);
    }

    private void printIndexes(Table table) throws IOException {
        // Each index row has three cells: the column string and the name, both added through
        // addTableCells, and then an icon for uniqueness.
        PdfPTable tbl = printTableTitleBox(new float[] { 35, 55, 10 },
                DATABASELEFT, DATABASERIGHT, List.of("Indexes", "Columns",
                        "Name", "Unique"),
                PdfPresentator.TABLETITLE1);
        PdfPCell cell = prepareTableCell();
        GradientGrayColorCellEvent cellEvent = new GradientGrayColorCellEvent();
        PdfPCell imgCell;

        for (Index index : table.getIndexes()) {
            addTableCells(tbl, cell, index.getColumnString(), index.getName());
            if (index.isUnique()) {
                imgCell = new PdfPCell(PdfPresentator.CHECKEDIMG, false);
            } else {
                imgCell = new PdfPCell(PdfPresentator.UNCHECKEDIMG, false);
            }
            imgCell.setCellEvent(cellEvent);
            imgCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            imgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            tbl.addCell(imgCell);
        }

        document.add(tbl);
    }

    private void printColumns(final Table table) throws IOException {
        PdfPTable tbl;
        // The table's own count is increased by one here; the result picks one of three layouts,
        // and the width array must have exactly colspan entries. Example: a count of 7 gives 8
        // columns with both Default and Remarks.
        int colspan = table.getColspan() + 1; 
        float[] widths;
        List<String> titles;
        // In each layout the header list starts with the box heading, and the value 3 passed below
        // is a span. With Name over the key icon, the foreign key icon and the name cell, Name,
        // Type, Size, Default, Remarks and Nullable fill 3+1+1+1+1+1 = 8 columns.
        if (colspan == 8) {
            widths = new float[] { 5, 5, 25, 15, 8, 13, 23, 6 };
            titles = List.of("Columns", "Name", "Type", "Size", "Default", "Remarks",
                    "Nullable");
        } else if (colspan == 7) {
            widths = new float[] { 5, 5, 35, 20, 8, 21, 6 };
            // With seven columns only one optional column fits, and the header picks Default when
            // the table reports column defaults and Remarks otherwise. The row code below checks
            // defaults and remarks separately, so the header only matches when getColspan agrees
            // with those flags.
            if (table.getHasColumnDefaults() != null) {
                titles = List.of("Columns", "Name", "Type", "Size", "Default", "Nullable");
            } else {
                titles = List.of("Columns", "Name", "Type", "Size", "Remarks",
                        "Nullable");
            }
        } else {
            widths = new float[] { 5, 5, 46, 30, 8, 6 };
            titles = List.of("Columns", "Name", "Type", "Size", "Nullable");
        }
        tbl = printTableTitleBox(widths, DATABASELEFT, DATABASERIGHT,
                titles, PdfPresentator.TABLETITLE1, colspan, 3);

        PdfPCell cell = prepareTableCell();
        PdfPCell pkCell, fkCell, nullCell, nameCell;

        GradientGrayColorCellEvent cellEvent = new GradientGrayColorCellEvent();

        for (Column col : table.getColumns()) {
            // The default cell is a blank copy of the template with no right border; it is
            // replaced by the key icon only for primary key columns, so the cell count per row
            // stays the same either way.
            pkCell = new PdfPCell(cell);
            pkCell.setPhrase(null);
            pkCell.setBorderWidthRight(0f);
            if (col.isPrimaryKey()) {
                pkCell = new PdfPCell(PdfPresentator.PKIMG, false);
                pkCell.setCellEvent(cellEvent);
                pkCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                pkCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                pkCell.setBorderWidthRight(0f);
            }
            tbl.addCell(pkCell);

            // The foreign key slot drops both side borders, so the key icon, the foreign key icon
            // and the name read as one cell.
            fkCell = new PdfPCell(cell);
            fkCell.setPhrase(null);
            fkCell.setBorderWidthRight(0f);
            fkCell.setBorderWidthLeft(0f);
            if (col.isForeignKey()) {
                fkCell = new PdfPCell(PdfPresentator.FKIMG, false);
                fkCell.setCellEvent(cellEvent);
                fkCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                fkCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                fkCell.setBorderWidthRight(0f);
                fkCell.setBorderWidthLeft(0f);
            }
            tbl.addCell(fkCell);

            nameCell = new PdfPCell(cell);
            nameCell.setPhrase(new Phrase(col.getName()));
            nameCell.setBorderWidthLeft(0f);
            tbl.addCell(nameCell);
            
            addTableCells(tbl, cell, col.getColumnType(), "" + col.getSize());
            if (table.getHasColumnDefaults() != null) {
                // A null default or remark becomes an empty string so the shared template does not
                // carry the previous column's text into this row.
                cell.setPhrase(new Phrase(col.getDefaultValue() != null ? col.getDefaultValue() : ""));
                tbl.addCell(cell);
            }
            if (table.getHasColumnRemarks() != null) {
                cell.setPhrase(new Phrase(col.getRemark() != null ? col.getRemark() : ""));
                tbl.addCell(cell);
            }

            if (col.isNullable()) {
                nullCell = new PdfPCell(PdfPresentator.CHECKEDIMG, false);
            } else {
                nullCell = new PdfPCell(PdfPresentator.UNCHECKEDIMG, false);
            }
            nullCell.setCellEvent(cellEvent);
            nullCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            nullCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            tbl.addCell(nullCell);
        }

        document.add(tbl);
    }

    private void printTable(Table table) {
        PdfPTable tbl = printTableTitleBox(new float[] { 30, 70 },
                DATABASELEFT, DATABASERIGHT, List.of("Database Table"),
                PdfPresentator.TABLETITLE0);

        PdfPCell cell = createFirstTableCell("Name");
        tbl.addCell(cell);
        Chunk c = createLinkChunk(table.getQualifiedName(), 4,
                "-db-");
        cell.setPhrase(new Phrase(c));
        tbl.addCell(cell);

        addTableCells(tbl, cell, "Type", table.getLabel());

        if (!table.getEntities().isEmpty()) {
            cell.setPhrase(new Phrase("Mapped Entities"));
            tbl.addCell(cell);
            boolean comma = false;
            Phrase ph = new Phrase();
            for (JpaClass entity : table.getEntities()) {
                if (comma) {
                    ph.add(new Chunk(", "));
                }
                comma = true;
                Chunk ch = new Chunk(entity.getQualifiedName(),
                        PdfPresentator.LINKFONT);
                ch.setLocalGoto(app.getName() + "-en-" + entity.getQualifiedName());
                ph.add(ch);
            }
            cell.setPhrase(ph);
            tbl.addCell(cell);
        }

        if (!table.getAssociatedEntities().isEmpty()) {
            cell.setPhrase(new Phrase("Associated Entities"));
            tbl.addCell(cell);
            boolean comma = false;
            Phrase ph = new Phrase();
            for (JpaClass entity : table.getAssociatedEntities()) {
                if (comma) {
                    ph.add(new Chunk(", "));
                }
                comma = true;
                Chunk ch = new Chunk(entity.getQualifiedName(),
                        PdfPresentator.LINKFONT);
                ch.setLocalGoto(app.getName() + "-en-" + entity.getQualifiedName());
                ph.add(ch);
            }
            cell.setPhrase(ph);
            tbl.addCell(cell);
        }

        if (table.getIdGeneratorIds() != null) {
            boolean comma = false;
            Phrase ph = new Phrase();
            for (String s : table.getIdGeneratorIds()) {
                Optional<IdGenerator> opt = app.getIdGenerators().values().stream()
                        .filter(gen -> gen.getId().equals(s)).findFirst();
                if (opt.isPresent()) {
                    if (comma) {
                        ph.add(new Chunk(", "));
                    }
                    comma = true;
                    Chunk ch = new Chunk(opt.get().getQualifiedName(),
                            PdfPresentator.LINKFONT);
                    ch.setLocalGoto(app.getName() + "-id-"
                            + opt.get().getQualifiedName());
                    ph.add(ch);
                }
            }
            if (!ph.isEmpty()) {
                cell.setPhrase(new Phrase("Table Generators"));
                tbl.addCell(cell);
                cell.setPhrase(ph);
                tbl.addCell(cell);
            }
        }
        if (table.getTableRemarks() != null) {
            addTableCells(tbl, cell, "Description", table.getTableRemarks());
        }

        document.add(tbl);
    }

    /**
     * prints Database Metadata
     * 
     * @throws DocumentException
     * @throws IOException
     */
    private void printDatabaseMetaData() throws DocumentException, IOException {
        MetaData metadata = app.getDatabase().getMetaData();
        // LinkedHashMap keeps insertion order, so the rows appear in exactly the order they are
        // put.
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Catalog", metadata.getCatalog());
        map.put("Schema", metadata.getSchema());
        map.put("Url", metadata.getUrl());
        map.put("User", metadata.getUser());
        map.put("Name", metadata.getDatabaseProductName());
        map.put("Version", metadata.getDatabaseProductVersion());
        map.put("Driver", metadata.getDriverName());
        map.put("Driver Version", metadata.getDriverVersion());
        // Zero is treated as no value, and the row is then left out.
        if (metadata.getMaxConcurrentConnections() != 0) {
            map.put("max concurrent connections", String.valueOf(metadata.getMaxConcurrentConnections()));
        }

        PdfPTable table = new PdfPTable(new float[] { 30, 70 });
        GradientColorTableEvent tableEvent = new GradientColorTableEvent(
                DATABASELEFT, DATABASERIGHT);
        table.setTableEvent(tableEvent);
        // Making the heading row a header row repeats it if the box breaks across pages.
        table.setHeaderRows(1);
        PdfPCell head = new PdfPCell(new Phrase("Database Properties",
                PdfPresentator.TABLETITLE1));
        head.setColspan(2);
        head.setPaddingLeft(10f);
        head.setPaddingBottom(10f);
        head.setPaddingTop(10f);
        table.addCell(head);

        PdfPCell cell1;
        GradientGrayColorCellEvent cellEvent = new GradientGrayColorCellEvent();
        cell1 = new PdfPCell();
        // Template cells have no top or bottom border, so the rows run together inside one framed
        // box.
        cell1.setBorderWidthTop(0f);
        cell1.setBorderWidthBottom(0f);
        cell1.setCellEvent(cellEvent);
        cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell1.setPaddingLeft(5f);
        cell1.setPaddingBottom(5f);
        cell1.setPaddingTop(3f);
        int counter = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            counter++;
            // Only the last row gets the heading's bottom border, which closes the box. Example:
            // with eight entries the border is set before the eighth key and value cells.
            if (counter == map.size()) {
                cell1.setBorderWidthBottom(head.getBorderWidthBottom());
            }
            cell1.setPhrase(new Phrase(entry.getKey()));
            // The key cell drops its right border; the value cell then restores it from the
            // heading, because the same template is reused for both cells.
            cell1.setBorderWidthRight(0f);
            table.addCell(cell1);
            cell1.setPhrase(new Phrase(entry.getValue()));
            cell1.setBorderWidthRight(head.getBorderWidthRight());
            table.addCell(cell1);
        }

        table.setSpacingBefore(40f);
        document.add(table);
    }

}
