/*
 * Renders the Java and JPA side of an analyzed application into a PDF with com.lowagie tables,
 * paragraphs and link chunks. printJava is the entry point and calls each section in a fixed
 * order: description, overall diagram, sources, dependencies, entities, embeddables, mapped
 * superclasses, enums, ID generators and persistence units. Every section writes into the one
 * document and reads the application model that come from the Printer base class, so pages appear
 * in call order. Sections cross-link through local goto keys made of the application name, a kind
 * tag such as -en-, -db-, -id-, -un- or -ma-, and a name. The helpers at the end turn model keys
 * into class and table names for those keys.
 */
package com.jalvinor.japedo.out.pdf;

import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.EffectiveManagedType;
import com.jalvinor.japedo.model.jpa.EnumConstant;
import com.jalvinor.japedo.model.jpa.IdGenerationType;
import com.jalvinor.japedo.model.jpa.IdGenerator;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaPersistenceUnit;
import com.jalvinor.japedo.model.jpa.PersistentType;
import com.jalvinor.japedo.model.json.AttributeModel;
import com.jalvinor.japedo.model.json.AttributePropertyModel;
import com.jalvinor.japedo.model.json.ClassModel;
import com.jalvinor.japedo.model.json.Dependency;
import com.jalvinor.japedo.model.json.JpaColumnModel;
import com.jalvinor.japedo.model.json.ManifestData;
import com.jalvinor.japedo.out.diagrams.Diagram;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Holds no state of its own beyond the marker font; the writer, document and application model
 * come from the Printer constructor, and each print method appends to that shared document.
 */
public class JavaPrinter extends Printer {

    private static final Logger LOG = Logger.getLogger(JavaPrinter.class.getName());

    /** left cells background */
    public final static Color  JAVALEFT  = new Color(214, 243, 254);
    /** right cells background */
    public final static Color  JAVARIGHT = new Color(97, 209, 252);

    /**
     * Per-instance font for the marker chunk placed before each entry in an attribute's Properties
     * cell.
     */
    private Font               DIAMOND_FONT = FontFactory.getFont("ZapfDingbats", 12f, Color.BLACK);

    public JavaPrinter(PdfWriter wr, Document doc, JpaApplication ap) {
        super(wr, doc, ap);
    }

    /**
     * Writes the Java heading, the optional description and a spacer, then the whole-application
     * diagram if found, then every section in turn; each section starts its own page.
     */
    public void printJava() throws IOException {
        Chunk c = createLinkChunk("Java", 2, "-2-");
        Paragraph p = new Paragraph(c);
        p.setSpacingBefore(20);
        document.add(p);

        printApplicationData();

        p = new Paragraph();
        p.setSpacingBefore(60);
        document.add(p);

        // whole java diagram
        Optional<Diagram> opt = app.getDiagrams().parallelStream().filter(d -> "xen".equals(d.getId())).findFirst();
        // Only the first diagram with the matching id is printed; without one the image is skipped
        // and the sections still follow.
        if (opt.isPresent()) {
            printImage(opt.get().getDiagram());
        }

        printSources();
        printDependencies();
        printEntities();
        printEmbeddables();
        printMappedSuperclasses();
        printEnums();
        printIdGenerators();
        printPersistenceUnits();
    }

    /**
     * prints table page with all Persistence Units
     */
    private void printPersistenceUnits() {
        document.newPage();
        Chunk c = createLinkChunk("Persistence Units", 3, "-3-");
        Paragraph p = new Paragraph(c);
        p.setSpacingAfter(30);
        document.add(p);

        // ORM file contents from all units are merged by file name, so each file prints once after
        // all unit pages; if two units give the same name, the unit iterated last supplies the
        // content.
        Map<String, String> ormFileContents = new HashMap<>();
        for (JpaPersistenceUnit unit : app.getPersistenceUnits().values()) {
            for (Map.Entry<String, String> entry : unit.getOrmFileContents().entrySet()) {
                ormFileContents.put(entry.getKey(), entry.getValue());
            }
            // Each unit starts on a fresh page so its tables don't share a page with the previous
            // unit.
            document.newPage();
            printPersistenceUnit(unit);
        }

        // The ORM Files heading and its pages appear only when at least one unit contributed a
        // file.
        if (!ormFileContents.isEmpty()) {
            document.newPage();
            Chunk c1 = new Chunk("ORM Files", PdfPresentator.TITLEFONTS.get(3));
            Paragraph p1 = new Paragraph(c1);
            p1.setSpacingAfter(30);
            document.add(p1);

            for (Map.Entry<String, String> entry : ormFileContents.entrySet()) {
                document.newPage();
                Chunk ch2 = new Chunk(entry.getKey());
                // Sets the destination that the Mapping Files links in printPersistenceUnit reach
                // through setLocalGoto with the same application name, -ma- and file name key.
                ch2.setLocalDestination(app.getName() + "-ma-" + entry.getKey());
                Phrase phr = new Phrase(ch2);

                // A one-column titled table holds the whole file content in a single cell.
                PdfPTable tbl = printTableTitleBox(new float[] { 100 }, phr, JAVALEFT, JAVARIGHT, List.of(entry.getKey()),
                        PdfPresentator.TABLETITLE0);

                PdfPCell cell = createFirstTableCell(entry.getValue());
                tbl.addCell(cell);

                document.add(tbl);
            }
        }
    }

    /**
     * Prints one unit as a two-column label/value table, then an optional properties table and the
     * effective managed types table; the same cell object is reused, its phrase replaced before
     * each addCell.
     */
    private void printPersistenceUnit(JpaPersistenceUnit unit) {
        PdfPTable tbl = printTableTitleBox(new float[] { 30, 70 }, JAVALEFT, JAVARIGHT,
                List.of("Persistence Unit"), PdfPresentator.TABLETITLE0);
        PdfPCell cell = createFirstTableCell("Name");
        tbl.addCell(cell);

        Chunk c = createLinkChunk(unit.getName(), 4, "-un-");
        Phrase phr = new Phrase(c);
        // The reused cell now carries the unit-name link and fills the value column of the Name
        // row.
        cell.setPhrase(phr);
        tbl.addCell(cell);

        addTableCells(tbl, cell, "Descriptor File", unit.getUrl());
        addTableCells(tbl, cell, "Provider", unit.getProvider());
        addTableCells(tbl, cell, "Transaction Type", unit.getTransactionType());
        // The datasource type itself is the row label here, with the datasource name as its value.
        addTableCells(tbl, cell, unit.getDatasourceType(), unit.getDatasourceName());

        if (!unit.getOrmFiles().isEmpty()) {
            Phrase mapFiles = new Phrase();
            // The flag puts a comma before every file link except the first, giving a, b, c.
            boolean comma = false;
            for (String s : unit.getOrmFiles().keySet()) {
                if (comma) {
                    mapFiles.add(new Chunk(", "));
                }
                comma = true;
                Chunk ch = new Chunk(s, PdfPresentator.LINKFONT);
                ch.setLocalGoto(app.getName() + "-ma-" + s);
                mapFiles.add(ch);
            }
            cell.setPhrase(new Phrase("Mapping Files"));
            tbl.addCell(cell);
            cell.setPhrase(mapFiles);
            tbl.addCell(cell);
        }

        addTableCells(tbl, cell, "Jar Files", unit.getJarFiles());
        addTableCells(tbl, cell, "Classes", unit.getClasses());

        if (unit.isExcludeUnlistedClasses()) {
            addTableCells(tbl, cell, "Exclude unlisted classes", "true");
        }
        addTableCells(tbl, cell, "Shared Cache Mode", unit.getSharedCacheMode());
        addTableCells(tbl, cell, "Validation Mode", unit.getValidationMode());
        addTableCells(tbl, cell, "Description", unit.getDescription());

        document.add(tbl);

        if (!unit.getProperties().isEmpty()) {
            tbl = printTableTitleBox(new float[] { 70, 30 }, JAVALEFT, JAVARIGHT,
                    List.of("Properties", "Name", "Value"), PdfPresentator.TABLETITLE1, 2);

            // A fresh cell from prepareTableCell is used for the property rows instead of the
            // first-table cell.
            cell = prepareTableCell();
            for (Map.Entry<String, String> entry : unit.getProperties().entrySet()) {
                addTableCells(tbl, cell, entry.getKey(), entry.getValue());
            }
            document.add(tbl);
        }

        tbl = printTableTitleBox(new float[] { 60, 40 }, JAVALEFT, JAVARIGHT,
                List.of("Effective Managed Persistent Types", "Name", "Source"), PdfPresentator.TABLETITLE1, 2);
        cell = prepareTableCell();
        for (EffectiveManagedType ty : unit.getManagedTypes()) {
            // Types with an id link to their class section through getJavaclassName; types without
            // one show as plain names.
            if (ty.getId() != null) {
                String name = getJavaclassName(ty.getId());
                Chunk ch = new Chunk(name, PdfPresentator.LINKFONT);
                ch.setLocalGoto(app.getName() + "-en-" + name);
                cell.setPhrase(new Phrase(ch));
                tbl.addCell(cell);
            } else {
                cell.setPhrase(new Phrase(ty.getName()));
                tbl.addCell(cell);
            }
            // Turns the escaped angle brackets back into characters, so List&lt;Order&gt; prints
            // as List<Order>.
            String source = ty.getSource().replace("&lt;", "<").replace("&gt;", ">");
            cell.setPhrase(new Phrase(source));
            tbl.addCell(cell);
        }
        document.add(tbl);
    }

    /**
     * prints tble page with all ID Generators
     */
    private void printIdGenerators() {
        // Starts the heading on a new page and gives each generator its own following page.
        document.newPage();
        Chunk c = createLinkChunk("ID Generators", 3, "-3-");
        Paragraph p = new Paragraph(c);
        p.setSpacingAfter(30);
        document.add(p);

        for (IdGenerator gen : app.getIdGenerators().values()) {
            document.newPage();
            printIdGenerator(gen);
        }
    }

    /**
     * Prints one generator as a two-column label/value table with its name link, type, sizes,
     * table details and the entities it serves.
     */
    private void printIdGenerator(IdGenerator gen) {
        PdfPTable tbl = printTableTitleBox(new float[] { 30, 70 }, JAVALEFT, JAVARIGHT,
                List.of("ID Generator"), PdfPresentator.TABLETITLE0);
        PdfPCell cell = createFirstTableCell("Name");
        tbl.addCell(cell);

        Chunk c = createLinkChunk(gen.getQualifiedName(), 4, "-id-");
        Phrase phr = new Phrase(c);
        cell.setPhrase(phr);
        tbl.addCell(cell);

        addTableCells(tbl, cell, "Type", gen.getGeneratorType().toString());
        // Numbers become strings by concatenation with an empty string.
        addTableCells(tbl, cell, "Allocation Size", gen.getAllocationSize() + "");
        addTableCells(tbl, cell, "Initial Value", gen.getInitialValue() + "");

        // Only TABLE generators get the table link and the primary key and value column rows.
        if (gen.getGeneratorType() == IdGenerationType.TABLE) {
            Phrase ph = new Phrase();
            Chunk ch = new Chunk(gen.getTableName(), PdfPresentator.LINKFONT);
            ch.setLocalGoto(app.getName() + "-db-" + gen.getTableName());
            ph.add(ch);
            cell.setPhrase(new Phrase("Table"));
            tbl.addCell(cell);
            cell.setPhrase(ph);
            tbl.addCell(cell);

            addTableCells(tbl, cell, "Primary Key Column", gen.getPkColumnName() + "");
            addTableCells(tbl, cell, "Primary Key Value", gen.getPkColumnValue() + "");
            addTableCells(tbl, cell, "Value Column", gen.getValueColumnName() + "");
        }

        Phrase forClasses = new Phrase();
        boolean comma = false;
        // Each entity id is mapped to its class name and linked, comma-separated; with no ids the
        // value cell is empty but the label row is still printed.
        for (String s : gen.getEntityIds()) {
            String jclassName = getJavaclassName(s);
            if (comma) {
                forClasses.add(new Chunk(", "));
            }
            comma = true;
            Chunk ch = new Chunk(jclassName, PdfPresentator.LINKFONT);
            ch.setLocalGoto(app.getName() + "-en-" + jclassName);
            forClasses.add(ch);
        }
        cell.setPhrase(new Phrase("ID Generation for"));
        tbl.addCell(cell);
        cell.setPhrase(forClasses);
        tbl.addCell(cell);

        document.add(tbl);
    }

    /**
     * Starts the Enums heading on a new page and prints each enum on a page of its own.
     */
    private void printEnums() throws IOException {
        document.newPage();
        Chunk c = createLinkChunk("Enums", 3, "-3-");
        Paragraph p = new Paragraph(c);
        p.setSpacingAfter(30);
        document.add(p);

        for (com.jalvinor.japedo.model.jpa.Enum enu : app.getEnums().values()) {
            document.newPage();
            printEnum(enu);
        }
    }

    /**
     * Prints the enum's name and description table, then a table with one row per constant, then
     * its diagram.
     */
    private void printEnum(com.jalvinor.japedo.model.jpa.Enum enu) throws IOException {
        PdfPTable tbl = printTableTitleBox(new float[] { 30, 70 }, JAVALEFT, JAVARIGHT,
                List.of("Enum"), PdfPresentator.TABLETITLE0);
        PdfPCell cell = createFirstTableCell("Name");
        tbl.addCell(cell);

        Chunk c = createLinkChunk(enu.getQualifiedName(), 4, "-en-");
        Phrase phr = new Phrase(c);
        cell.setPhrase(phr);
        tbl.addCell(cell);

        // The Description row is omitted when the enum has none.
        if (enu.getDescription() != null) {
            addTableCells(tbl, cell, "Description", enu.getDescription());
        }
        document.add(tbl);

        tbl = printTableTitleBox(new float[] { 35, 10, 55 }, JAVALEFT, JAVARIGHT, List.of("Values", "Name",
                "Ordinal", "Description"), PdfPresentator.TABLETITLE1, 3);
        cell = prepareTableCell();
        for (EnumConstant ec : enu.getValues()) {
            // Three single-value calls fill one row of the three-column table: name, ordinal,
            // description.
            addTableCells(tbl, cell, ec.getName());
            addTableCells(tbl, cell, "" + ec.getOrdinal());
            addTableCells(tbl, cell, ec.getDescription());
        }
        document.add(tbl);

        printDiagram(enu.getSvgDiagram(), JAVALEFT, JAVARIGHT, "ER Diagram");
    }

    private void printMappedSuperclasses() throws IOException {
        document.newPage();
        Chunk c = createLinkChunk("Mapped Super Classes", 3, "-3-");
        Paragraph p = new Paragraph(c);
        p.setSpacingAfter(30);
        document.add(p);

        // Walks all raw class model lists and keeps only those whose first model is a mapped
        // superclass; the JPA class list is fetched by the same qualified name, and its first
        // element supplies the diagram.
        for (List<ClassModel> list : app.getRawClassModels().values()) {
            ClassModel cm = list.get(0);
            if (cm.getJpaType() != PersistentType.MAPPEDSUPERCLASS) {
                continue;
            }

            document.newPage();

            JpaClass jclass = app.getMappedSuperclasses().get(cm.getQualifiedName()).get(0);
            printJpaClass(list, app.getMappedSuperclasses().get(cm.getQualifiedName()), "JPA Mapped Super Class",
                    "Super class of");
            printDiagram(jclass.getSvgDiagram(), JAVALEFT, JAVARIGHT, "ER Diagram");
        }
    }

    private void printEmbeddables() throws IOException {
        document.newPage();
        Chunk c = createLinkChunk("Embeddables", 3, "-3-");
        Paragraph p = new Paragraph(c);
        p.setSpacingAfter(30);
        document.add(p);

        // Same selection as for mapped superclasses, filtered to embeddables, with Embedded in as
        // the owners label.
        for (List<ClassModel> list : app.getRawClassModels().values()) {
            ClassModel cm = list.get(0);
            if (cm.getJpaType() != PersistentType.EMBEDDABLE) {
                continue;
            }

            document.newPage();
            JpaClass jclass = app.getEmbeddables().get(cm.getQualifiedName()).get(0);
            printJpaClass(list, app.getEmbeddables().get(cm.getQualifiedName()), "JPA Embeddable", "Embedded in");
            printDiagram(jclass.getSvgDiagram(), JAVALEFT, JAVARIGHT, "ER Diagram");
        }
    }

    private void printEntities() throws IOException {
        document.newPage();
        Chunk c = createLinkChunk("Entities", 3, "-3-");
        Paragraph p = new Paragraph(c);
        p.setSpacingAfter(30);
        document.add(p);

        // Same selection again, filtered to entities, with Subclasses as the owners label.
        for (List<ClassModel> list : app.getRawClassModels().values()) {
            ClassModel cm = list.get(0);
            if (cm.getJpaType() != PersistentType.ENTITY) {
                continue;
            }

            document.newPage();
            JpaClass jclass = app.getEntities().get(cm.getQualifiedName()).get(0);
            printJpaClass(list, app.getEntities().get(cm.getQualifiedName()), "JPA Entity", "Subclasses");
            printDiagram(jclass.getSvgDiagram(), JAVALEFT, JAVARIGHT, "ER Diagram");
        }
    }

    /**
     * Prints one class: a header table built from the first JPA class and first class model, then
     * one attributes table per class model. Both lists must be non-empty, since element 0 of each
     * is read without a check; label names the owners row and titles the attribute tables when
     * there are several models.
     */
    private void printJpaClass(List<ClassModel> classModels, List<JpaClass> jpaClasses, String topTitle, String label) {
        PdfPTable tbl = printTableTitleBox(new float[] { 30, 70 }, JAVALEFT, JAVARIGHT,
                List.of(topTitle), PdfPresentator.TABLETITLE0);
        PdfPCell cell = createFirstTableCell("Name");
        tbl.addCell(cell);

        Chunk c = createLinkChunk(jpaClasses.get(0).getQualifiedName(), 4, "-en-");
        Phrase phr = new Phrase(c);

        // The hierarchy text separates class names with the "&rarr;" entity. Element 0 is skipped
        // because the name chunk already shows it; for example "A &rarr; B &rarr; C" adds " -> B
        // -> C", with B and C as links.
        String[] hierarchy = classModels.get(0).getHierarchy().split("&rarr;");
        for (int i = 1; i < hierarchy.length; i++) {
            phr.add(new Chunk(" -> "));
            Chunk ch = new Chunk(hierarchy[i].trim(), PdfPresentator.LINKFONT);
            ch.setLocalGoto(app.getName() + "-en-" + hierarchy[i].trim());
            phr.add(ch);
        }

        cell.setPhrase(phr);
        tbl.addCell(cell);

        // Joins the owners of every class model with commas; the labelled row is added only if the
        // phrase ends up with content.
        Phrase ownerPhrase = new Phrase();
        for (int i = 0; i < classModels.size(); i++) {
            ClassModel cmod = classModels.get(i);
            ownerPhrase.add(createOwnersPhrase(cmod));
            if (i < classModels.size() - 1) {
                ownerPhrase.add(", ");
            }
        }

        if (ownerPhrase.getContent() != null && ownerPhrase.getContent().length() > 0) {
            cell.setPhrase(new Phrase(label));
            tbl.addCell(cell);
            cell.setPhrase(ownerPhrase);
            tbl.addCell(cell);
        }

        cell.setPhrase(new Phrase("Persistence Units"));
        tbl.addCell(cell);
        // Unit names go into a set so a unit shared by several JPA classes is linked once; the
        // set's iteration order decides the printed order.
        Set<String> puNames = new HashSet<>();
        for (JpaClass jpac : jpaClasses) {
            for (JpaPersistenceUnit unit : jpac.getPersistenceUnits().values()) {
                puNames.add(unit.getName());
            }
        }
        boolean comma = false;
        Phrase ph = new Phrase();
        for (String name : puNames) {
            if (comma) {
                ph.add(new Chunk(", "));
            }
            comma = true;
            Chunk ch = new Chunk(name, PdfPresentator.LINKFONT);
            ch.setLocalGoto(app.getName() + "-un-" + name);
            ph.add(ch);
        }
        cell.setPhrase(ph);
        tbl.addCell(cell);

        // Only entities get a Table row: the primary table link, then a comma and a link for each
        // non-null secondary table.
        if (jpaClasses.get(0).getPersistentType() == PersistentType.ENTITY) {
            ph = new Phrase();
            if (jpaClasses.get(0).getDbTable() != null) {
                Chunk ch = new Chunk(jpaClasses.get(0).getDbTable().getQualifiedName(), PdfPresentator.LINKFONT);
                ch.setLocalGoto(app.getName() + "-db-" + jpaClasses.get(0).getDbTable().getQualifiedName());
                ph.add(ch);
            }

            for (Table table : jpaClasses.get(0).getSecondaryTables().values()) {
                if (table != null) {
                    ph.add(new Chunk(", "));
                    Chunk ch = new Chunk(table.getQualifiedName(), PdfPresentator.LINKFONT);
                    ch.setLocalGoto(app.getName() + "-db-" + table.getQualifiedName());
                    ph.add(ch);
                }
            }
            if (ph.getContent() != null) {
                cell.setPhrase(new Phrase("Table"));
                tbl.addCell(cell);
                cell.setPhrase(ph);
                tbl.addCell(cell);
            }
        }

        if (jpaClasses.get(0).getDescription() != null) {
            addTableCells(tbl, cell, "Description", jpaClasses.get(0).getDescription());
        }
        // The discriminator row is printed only when the first class model has a value.
        if (classModels.get(0).getDiscriminator() != null) {
            addTableCells(tbl, cell, "Discriminator Value", classModels.get(0).getDiscriminator());
        }

        document.add(tbl);

        for (ClassModel cmod : classModels) {
            Phrase title = null;
            // With one class model the attributes table gets no extra title; with several, each is
            // titled with the label and that model's owners so the tables can be told apart.
            if (classModels.size() > 1) {
                title = new Phrase("Class Attributes (" + label + " ");
                title.add(createOwnersPhrase(cmod));
                title.add(")");
            }

            // Five columns, name, type, properties, description and table/column, with relative
            // widths 15, 15, 23, 27 and 20.
            tbl = printTableTitleBox(new float[] { 15, 15, 23, 27, 20 }, title, JAVALEFT, JAVARIGHT,
                    List.of("Class Attributes", "Name", "Type", "Properties", "Description", "Table/Column"),
                    PdfPresentator.TABLETITLE1, 5);
            cell = prepareTableCell();
            for (AttributeModel attmodel : cmod.getAttributes()) {
                // Attributes carrying a CSS class are left out of the table.
                if (attmodel.getCssClass() != null) {
                    continue;
                }
                Phrase typePhrase = new Phrase();

                String name = attmodel.getName();
                // Two marker entries print '-' as name: the discriminator column as a technical
                // descriptor and an attribute of type #Id as an inherited ID.
                if ("#DiscriminatorColumn".equals(name)) {
                    name = "-";
                    typePhrase.add("[Technical Descriptor]");
                } else if ("#Id".equals(attmodel.getType().getType())) {
                    name = "-";
                    typePhrase.add("[Inherited ID]");
                } else {
                    // A type with an id is a known class: its short name links to its section,
                    // with (embedded) appended when the class is an embeddable.
                    if (attmodel.getType().getId() != null) {

                        String typeClassname = getJavaclassName(attmodel.getType().getId());
                        String embed = "";
                        if (app.getEmbeddables().get(typeClassname) != null) {
                            embed = " (embedded)";
                        }

                        Chunk typeChunk = new Chunk(shortName(typeClassname), PdfPresentator.LINKFONT);
                        typeChunk.setLocalGoto(app.getName() + "-en-" + typeClassname);
                        typePhrase.add(typeChunk);
                        typePhrase.add(embed);

                    } else {
                        // Otherwise the raw type is printed, and a bracketed suffix follows when a
                        // value type or value id exists: an optional key (linked if it has an id)
                        // plus ', ', then the value. A Map with key type String and value id of
                        // class Order gives Map<String, Order> with Order linked; a List with only
                        // value type Long gives List<Long>.
                        typePhrase.add(attmodel.getType().getType());

                        if (attmodel.getType().getValueType() != null || attmodel.getType().getValueId() != null) {
                            typePhrase.add("<");

                            if (attmodel.getType().getMapKeyId() != null) {
                                String typeClassname = getJavaclassName(attmodel.getType().getMapKeyId());
                                Chunk typeChunk = new Chunk(shortName(typeClassname), PdfPresentator.LINKFONT);
                                typeChunk.setLocalGoto(app.getName() + "-en-" + typeClassname);
                                typePhrase.add(typeChunk);
                                typePhrase.add(", ");
                            } else if (attmodel.getType().getMapKeyType() != null) {
                                typePhrase.add(attmodel.getType().getMapKeyType());
                                typePhrase.add(", ");
                            }

                            if (attmodel.getType().getValueId() != null) {
                                String typeClassname = getJavaclassName(attmodel.getType().getValueId());
                                Chunk typeChunk = new Chunk(shortName(typeClassname), PdfPresentator.LINKFONT);
                                typeChunk.setLocalGoto(app.getName() + "-en-" + typeClassname);
                                typePhrase.add(typeChunk);
                            } else {
                                typePhrase.add(attmodel.getType().getValueType());
                            }
                            typePhrase.add(">");
                        }
                    }
                }
                cell.setPhrase(new Phrase(name));
                tbl.addCell(cell);

                cell.setPhrase(typePhrase);
                tbl.addCell(cell);

                // A new marker chunk is made per attribute and put before each property entry;
                // most entries end with a line break, but Version, Discriminator values and Not
                // optional add none of their own.
                Chunk diamond = new Chunk("u", DIAMOND_FONT);

                Phrase propPhrase = new Phrase();
                AttributePropertyModel apm = attmodel.getProperties();
                if (apm != null) {
                    if (apm.getIdGenerationType() != null) {
                        propPhrase.add(diamond);
                        propPhrase.add(" ID\n");

                        // Generation strategy and generator are shown only when the id is not
                        // taken from an embedding class.
                        if (attmodel.getTopEmbeddingClassName() == null) {
                            propPhrase.add(diamond);
                            propPhrase.add(" " + apm.getIdGenerationType());

                            if (apm.getIdGeneratorId() != null) {
                                // Scans all generators for the one whose id equals the attribute's
                                // generator id and links the first match under its -id- key.
                                IdGenerator idgen = null;
                                for (IdGenerator idg : app.getIdGenerators().values()) {
                                    if (idg.getId().equals(apm.getIdGeneratorId())) {
                                        idgen = idg;
                                        break;
                                    }
                                }
                                propPhrase.add(" ID Generator: ");
                                Chunk ch = new Chunk(idgen.getQualifiedName(), PdfPresentator.LINKFONT);
                                ch.setLocalGoto(app.getName() + "-id-" + idgen.getQualifiedName());
                                propPhrase.add(ch);
                            } else {
                                propPhrase.add(" ID Generation");
                            }
                        }
                    }
                    if (apm.getIsVersion()) {
                        propPhrase.add(diamond);
                        propPhrase.add(" Version");
                    }
                    if (apm.getEnumType() != null) {
                        propPhrase.add(diamond);
                        propPhrase.add(" Enum as " + apm.getEnumType() + "\n");
                    }
                    if (apm.getTemporalType() != null) {
                        propPhrase.add(diamond);
                        propPhrase.add(" Temporal as " + apm.getTemporalType() + "\n");
                    }
                    if ("#DiscriminatorColumn".equals(attmodel.getName())) {
                        propPhrase.add(diamond);
                        propPhrase.add(" Discriminator values: " + apm.getDiscriminatorValues());
                    }
                    if (apm.getRelationType() != null) {
                        propPhrase.add(diamond);
                        propPhrase.add(" Relation " + apm.getRelationType() + "\n");
                    }
                    if (apm.getMappedBy() != null) {
                        propPhrase.add(diamond);
                        propPhrase.add(" Mapped by: " + apm.getMappedBy() + "\n");
                    }
                    if (apm.getFetchType() != null) {
                        propPhrase.add(diamond);
                        propPhrase.add(" Fetch type: " + apm.getFetchType() + "\n");
                    }
                    if (apm.getCascadeTypes() != null) {
                        propPhrase.add(diamond);
                        propPhrase.add(" Cascading: " + apm.getCascadeTypes() + "\n");
                    }
                    if (apm.getIsNotOptional()) {
                        propPhrase.add(diamond);
                        propPhrase.add(" Not optional");
                    }
                }
                cell.setPhrase(propPhrase);
                tbl.addCell(cell);

                // Missing documentation prints as an empty cell so the row still has five cells.
                String documentation = "";
                if (attmodel.getDocumentation() != null) {
                    documentation = attmodel.getDocumentation();
                }
                cell.setPhrase(new Phrase(documentation));
                tbl.addCell(cell);

                Phrase tableColumns = new Phrase();
                // Each column mapping takes its own line: optional 'type: ', optional table,
                // column name, then '(references table.column)' on the next line when a referenced
                // column exists. Type JOIN, table ORDERS, column CUSTOMER_ID referencing
                // CUSTOMER.ID gives 'JOIN: ORDERS.CUSTOMER_ID' then '(references CUSTOMER.ID)'.
                boolean newLine = false;
                if (attmodel.getColumns() != null) {
                    for (JpaColumnModel cmo : attmodel.getColumns()) {
                        if (newLine) {
                            tableColumns.add(new Chunk("\n"));
                        }

                        newLine = true;
                        if (cmo.getType() != null) {
                            tableColumns.add(new Chunk(cmo.getType() + ": "));
                        }

                        // A table id resolves to a linked qualified name; otherwise a plain table
                        // name is used if one is present.
                        if (cmo.getTableId() != null) {
                            String tablename = getTableName(cmo.getTableId());
                            Chunk ch = new Chunk(tablename, PdfPresentator.LINKFONT);
                            ch.setLocalGoto(app.getName() + "-db-" + tablename);
                            tableColumns.add(ch);
                            tableColumns.add(new Chunk("."));
                        } else if (cmo.getTableName() != null) {
                            tableColumns.add(new Chunk(cmo.getTableName() + "."));
                        }

                        if (cmo.getColumnName() != null) {
                            tableColumns.add(new Chunk(cmo.getColumnName()));
                        }

                        if (cmo.getRefColumnName() != null) {
                            tableColumns.add(new Chunk("\n(references "));

                            if (cmo.getRefTableId() != null) {
                                String reftab = getTableName(cmo.getRefTableId());
                                Chunk ch = new Chunk(reftab, PdfPresentator.LINKFONT);
                                ch.setLocalGoto(app.getName() + "-db-" + reftab);
                                tableColumns.add(ch);
                                tableColumns.add(new Chunk("."));
                            } else if (cmo.getRefTableName() != null) {
                                tableColumns.add(new Chunk(cmo.getRefTableName() + "."));
                            }

                            tableColumns.add(new Chunk(cmo.getRefColumnName() + ")"));
                        }
                    }
                }
                cell.setPhrase(tableColumns);
                tbl.addCell(cell);
            }

            document.add(tbl);
        }
    }

    /**
     * The Dependencies heading is always printed on a new page; the table follows only when
     * dependencies exist.
     */
    private void printDependencies() {
        document.newPage();
        String title = "Dependencies";
        Chunk c = createLinkChunk(title, 3, "-j1-");
        Paragraph p = new Paragraph(c);
        document.add(p);
        if (app.getDependencies().isEmpty()) {
            return;
        }

        PdfPTable tbl = printTableTitleBox(new float[] { 30, 20, 50 }, JAVALEFT, JAVARIGHT,
                List.of(title, "Dependency", "Data", "Value"), PdfPresentator.TABLETITLE1);
        PdfPCell cell = prepareTableCell();
        // Each dependency opens with name, Origin and origin; manifest rows follow with a blank
        // first cell so they read as part of that dependency.
        for (Dependency dep : app.getDependencies()) {
            addTableCells(tbl, cell, dep.getName(), "Origin", dep.getOrigin());
            if (dep.getManifest() != null) {
                addTableCells(tbl, cell, " ", "Manifest Source", dep.getManifest().getName());
                for (Map.Entry<String, String> entry : dep.getManifest().getAttributes().entrySet()) {
                    addTableCells(tbl, cell, " ", entry.getKey(), entry.getValue());
                }
            }
        }

        document.add(tbl);
    }

    /**
     * Prints the sources heading on a new page and, if any sources exist, a three-column table of
     * each source with its manifest data.
     */
    private void printSources() {
        document.newPage();
        String title = "Analyzed Sources";
        Chunk c = createLinkChunk(title, 3, "-j1-");
        Paragraph p = new Paragraph(c);
        document.add(p);
        if (app.getSources().isEmpty()) {
            return;
        }

        PdfPTable tbl = printTableTitleBox(new float[] { 30, 20, 50 }, JAVALEFT, JAVARIGHT,
                List.of(title, "Source", "Data", "Value"), PdfPresentator.TABLETITLE1);
        PdfPCell cell = prepareTableCell();
        // Each source fills the first of three cells; the Manifest Source pair or two blank cells
        // finish the row, keeping later rows aligned to the three columns.
        for (ManifestData mani : app.getSources()) {

            cell.setPhrase(new Phrase(mani.getSource()));
            tbl.addCell(cell);
            if (mani.getName() != null) {
                addTableCells(tbl, cell, "Manifest Source", mani.getName());
                for (Map.Entry<String, String> entry : mani.getAttributes().entrySet()) {
                    addTableCells(tbl, cell, " ", entry.getKey(), entry.getValue());
                }
            } else {
                addTableCells(tbl, cell, " ", " ");
            }
        }

        document.add(tbl);
    }

    /**
     * Prints nothing when the application has no description; otherwise a one-column table titled
     * with a link chunk holds the text.
     */
    private void printApplicationData() {
        if (app.getDescription() == null) {
            return;
        }
        String title = "Application Description";
        Chunk c = createLinkChunk(title, 3, "-j1-");
        PdfPTable tbl = printTableTitleBox(new float[] { 100 }, new Phrase(c), JAVALEFT, JAVARIGHT, List.of(title),
                PdfPresentator.TABLETITLE1);

        PdfPCell cell = createFirstTableCell(app.getDescription());
        tbl.addCell(cell);

        document.add(tbl);
    }

    // HELPERS

    private String getJavaclassName(String key) {
        // Uses the part of the key before the first '-', or the whole key when '-' is absent or
        // first. That id is matched against the values of the JPA key map, and the map key of the
        // first match is returned, or null if none matches; key k7-2 looks up k7.
        String id = key;
        int pos = key.indexOf("-");
        if (pos > 0) {
            id = key.substring(0, pos);
        }

        for (Map.Entry<String, String> entry : app.getJpaKeys().entrySet()) {
            if (id.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Linear search of all database tables for one whose id equals key; returns its qualified
     * name, or null if none matches.
     */
    private String getTableName(String key) {
        for (Table table : app.getDatabase().getTables().values()) {
            if (table.getId().equals(key)) {
                return table.getQualifiedName();
            }
        }
        return null;
    }

    /**
     * Returns null when the model has no owners; otherwise the owners' class names become
     * comma-separated links, and an empty owner list gives an empty phrase.
     */
    private Phrase createOwnersPhrase(ClassModel cm) {
        Phrase phr = null;
        if (cm.getOwners() != null) {
            int count = 0;
            phr = new Phrase();
            for (String key : cm.getOwners()) {
                String owner = getJavaclassName(key);
                if (count > 0) {
                    phr.add(new Chunk(", "));
                }
                count++;

                Chunk ch = new Chunk(owner, PdfPresentator.LINKFONT);
                ch.setLocalGoto(app.getName() + "-en-" + owner);
                phr.add(ch);
            }
        }
        return phr;
    }

}
