/*
 * Holds one diagram as SVG text and gives subclasses helpers to build it. Arrows are merged in
 * maps keyed by Arrow.getId, flattened into sets, printed as PlantUML lines and wrapped in a
 * @startuml/@enduml frame. createDiagramCode renders that source to SVG with PlantUML, reworks the
 * markup and stores it in diagram. getDiagram returns that text, and toJpg turns it into a JPEG
 * file with Batik.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.core.Main;
import com.jalvinor.japedo.model.jpa.JpaApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.sourceforge.plantuml.FileFormat;
import net.sourceforge.plantuml.FileFormatOption;
import net.sourceforge.plantuml.SourceStringReader;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;

public class Diagram {

    private static final Logger LOG = Logger.getLogger(Diagram.class.getName());

    /**
     * the XML declaration of the SVG, whatever encoding it names (PlantUML writes us-ascii)
     */
    private static final String XMLVERSION = "^<\\?xml [^>]*\\?>";

    private static final String DOUBLE_LT = new String(new char[] { '\u00ab' });

    private static final String LAQUO = "&laquo;";

    private static final String RAQUO = "&raquo;";

    /**
     * Names the JPEG file. When it starts with "x", it also names the drag, group and crop ids
     * added to the SVG.
     */
    protected String id;

    private String diagram = "";

    protected JpaApplication application;

    public Diagram(final JpaApplication javaApp) {
        application = javaApp;
    }

    public Diagram(final JpaApplication javaApp, String id, String dia) {
        this(javaApp);
        this.id = id;
        diagram = dia;
    }

    public String getDiagram() {
        return diagram;
    }

    public String getId() {
        return id;
    }

    /**
     * Writes targetDir/id.jpg from the stored SVG, encoded as UTF-8, at full JPEG quality. Any
     * failure is logged and recorded as an INTERNAL_ERROR on the javaApp argument, not on the
     * application field, and no exception leaves the method.
     */
    public void toJpg(final String targetDir, final JpaApplication javaApp) {
        LOG.log(LogLevel.DEBUG, "create jpg for " + id);
        JPEGTranscoder transcoder = new JPEGTranscoder();
        transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, 1.0F);
        InputStream inStream = new ByteArrayInputStream(diagram.getBytes(Charset.forName("UTF-8")));
        TranscoderInput input = new TranscoderInput(inStream);
        try (OutputStream ostream = new FileOutputStream(targetDir + File.separator + id + ".jpg")) {
            TranscoderOutput output = new TranscoderOutput(ostream);
            transcoder.transcode(input, output);
            ostream.flush();
        } catch (Exception e) {
            String err = "Failed to convert svg into jpg for diagram " + id + ": " + e.getMessage();
            LOG.log(LogLevel.ERROR, err, e);
            AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
            javaApp.addError(error);
        }
    }

    /**
     * Merges arrows instead of replacing them. A new id is stored as given; otherwise the existing
     * arrow takes a combined direction and the new arrow is dropped. For example, existing DOWN
     * plus new UP becomes BI_DIR, existing NO_DIR plus new UP becomes UP, and a new NO_DIR changes
     * nothing.
     */
    protected void addArrow(final Map<String, Arrow> arrowMap, final Arrow newArrow) {
        if (!arrowMap.containsKey(newArrow.getId())) {
            arrowMap.put(newArrow.getId(), newArrow);
        } else {
            // an existing inheritance arrow is never redefined
            if (newArrow.getType() == ArrowType.INHERITANCE) {
                return;
            } else {
                Arrow existing = arrowMap.get(newArrow.getId());
                // BI_DIR already covers both directions, so there is nothing to add.
                if (existing.getDir() == ArrowDir.BI_DIR) {
                    return;
                } else {
                    switch (newArrow.getDir()) {
                    case BI_DIR:
                        existing.setDir(ArrowDir.BI_DIR);
                        break;
                    case UP:
                        existing.setDir((existing.getDir() == ArrowDir.DOWN) ? ArrowDir.BI_DIR : ArrowDir.UP);
                        break;
                    case DOWN:
                        existing.setDir((existing.getDir() == ArrowDir.UP) ? ArrowDir.BI_DIR : ArrowDir.DOWN);
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Arrows from different inner maps with equal id and direction are equal, so they collapse
     * into one element.
     */
    protected Set<Arrow> convertArrowMap(final Map<String, Map<String, Arrow>> usedArrows) {
        Set<Arrow> arrows = new HashSet<>();
        for (Map<String, Arrow> map : usedArrows.values()) {
            for (Arrow ar : map.values()) {
                arrows.add(ar);
            }
        }
        return arrows;
    }

    /**
     * Builds a new set as the union of all value sets, so an element stored under several keys
     * appears once; an empty map gives an empty set.
     */
    protected <T> Set<T> valuesToSet(final Map<String, Set<T>> map) {
        Set<T> types = new HashSet<T>();
        for (Set<T> pts : map.values()) {
            types.addAll(pts);
        }
        return types;
    }

    /**
     * Arrow.toString already ends in a newline, so each arrow is followed by a blank line.
     */
    protected String buildArrowString(final Set<Arrow> arrows) {
        String plantString = "";
        for (Arrow arrow : arrows) {
            plantString += arrow + "\n";
        }
        return plantString;
    }

    protected String addBeginAndEndToPlantString(final String s) {
        return "@startuml\nset namespaceSeparator none\nskinparam nodesep 10\nskinparam packageStyle rectangle\nskinparam packageFontSize 30\n"
                + s + "\n@enduml";
    }

    /**
     * Expects complete PlantUML source, such as the output of addBeginAndEndToPlantString. Any
     * exception is only logged, and diagram keeps its previous value.
     */
    protected void createDiagramCode(final String string) {
        SourceStringReader s = new SourceStringReader(string);
        try {
            OutputStream os = new ByteArrayOutputStream();
            s.outputImage(os, new FileFormatOption(FileFormat.SVG));
            // Decodes with the platform default charset. The greedy pattern then replaces
            // everything from "@startuml" up to the last "-->" with a bare "-->".
            String resultString = os.toString().replaceAll("@startuml[\0-\u00FF[:nonascii:]]*--\\>", "-->");
            resultString = resultString.replaceFirst(XMLVERSION, "");
            // add2SvgTag relies on the markup starting with "<svg" once the declaration is
            // stripped. addCrop points at the "g-" id that add2GTag writes, so add2GTag must run
            // first.
            if (id.startsWith("x")) {
                resultString = add2SvgTag(resultString, "id=\"" + id + "\" class=\"drag\"");
                resultString = add2GTag(resultString, "class=\"draggable\" id=\"g-" + id + "\"");
                resultString = addCrop(resultString);
            }
            resultString = createSvgAttributes(resultString);
            // "\n*" matches every run of newlines, so the stored SVG ends up on one line.
            resultString = resultString.replaceAll("\n*", "");
            diagram = resultString;
        } catch (Exception e) {
            LOG.log(LogLevel.ERROR, e.getMessage(), e);
        }
    }

    /**
     * Inserts the attributes right after the first "<g", which must exist in the markup.
     */
    private String add2GTag(final String svg, final String attr) {
        int pos = svg.indexOf("<g");
        return svg.substring(0, pos + 2) + " " + attr + svg.substring(pos + 2);
    }

    private String add2SvgTag(final String svg, final String attr) {
        // Inserts the attributes after the first four characters, just after "<svg".
        return svg.substring(0, 4) + " " + attr + svg.substring(4);
    }

    /**
     * Unless Main.isPremium is set, the SVG is returned unchanged. Otherwise the first "<defs/>"
     * (seven characters) becomes a clip path. After the last "</g>" come a hidden outline
     * rectangle, then a group holding a mask, a <use> that redraws group "g-" + id clipped to that
     * path, another hidden outline and four hidden corner handles.
     */
    private String addCrop(String svg) {
        if (!Main.isPremium) {
            return svg;
        }
        String clipRect = "<defs><clipPath id=\"cropgroup\" class=\"cropgroup\">";
        clipRect += "<rect class=\"clipRect\" width=\"260\" height=\"130\" x=\"230\" y=\"70\"/>";
        clipRect += "</clipPath></defs>";

        String rect = "<rect class=\"croppedRect\" width=\"260\" height=\"130\" style=\"display:none;fill:none;stroke:#372B37;stroke-width:2px;\" x=\"230\" y=\"70\"/>";
        rect += "<g class=\"gcrop\" transform=\"translate(0,0)\">";
        rect += "<rect class=\"maskRect\" width=\"260\" height=\"130\" style=\"fill:white\" x=\"230\" y=\"70\"/>";
        rect += "<use id=\"cropuse\" xlink:href=\"#g-" + id + "\" clip-path=\"url(#cropgroup)\"/>";
        rect += "<rect class=\"rectRect\" width=\"260\" height=\"130\" style=\"display:none;fill:none;stroke:#372B37;stroke-width:1px;\" x=\"230\" y=\"70\"/>";

        rect += "<circle id=\"topLeft\" cursor=\"nw-resize\" style=\"display:none;fill:#372B37\" cx=\"230\" cy=\"70\" r=\"7\"/>";
        rect += "<circle id=\"topRight\" cursor=\"ne-resize\" style=\"display:none;fill:#372B37\" cx=\"230\" cy=\"70\" r=\"7\"/>";
        rect += "<circle id=\"botLeft\" cursor=\"sw-resize\" style=\"display:none;fill:#372B37\" cx=\"230\" cy=\"70\" r=\"7\"/>";
        rect += "<circle id=\"botRight\" cursor=\"se-resize\" style=\"display:none;fill:#372B37\" cx=\"230\" cy=\"70\" r=\"7\"/>";
        rect += "</g>";

        int pos = svg.indexOf("<defs/>");
        svg = svg.substring(0, pos) + clipRect + svg.substring(pos + 7);
        pos = svg.lastIndexOf("</g>");
        svg = svg.substring(0, pos + 4) + rect + svg.substring(pos + 4);
        return svg;
    }

    /**
     * Takes each "<rect" and reads the following text elements as the object name and a second
     * line, skipping a first text that starts with « as a stereotype. It then adds class "link
     * link1" and a data-id to the name's text tag. Without "$" in the second line the data-id is
     * "it-db-" plus the id that the database finds for the name.
     */
    private String createSvgAttributes(final String svg) {
        String s = svg;
        // Runs first so that stereotypes read as &laquo; for the check below.
        s = fixEncoding(s);

        int pos = 0;
        int curr = 0;
        int textpos, start, end;
        String name, id, label, qnameFull;
        while ((pos = s.indexOf("<rect", curr)) != -1) {
            textpos = s.indexOf("<text", pos);
            if (textpos == -1) {
                curr = pos + 1;
                continue;
            }
            // The next search resumes from this text position, so it finds the next rect.
            // Insertions land after this point, so curr stays valid.
            curr = textpos;
            start = s.indexOf(">", textpos);
            end = s.indexOf("</text>", start);
            name = s.substring(start + 1, end);
            if (name.startsWith(DOUBLE_LT) || name.startsWith(LAQUO)) {
                textpos = s.indexOf("<text", end);
                start = s.indexOf(">", textpos);
                end = s.indexOf("</text>", start);
                name = s.substring(start + 1, end);
            }
            int qnamePos = s.indexOf("<text", end);
            start = s.indexOf(">", qnamePos);
            end = s.indexOf("</text>", start);
            qnameFull = s.substring(start + 1, end);
            int dollarPos = qnameFull.lastIndexOf("$");
            if (dollarPos < 0) {
                id = application.getDatabase().findId(name);
                s = s.substring(0, textpos + 5) + " class=\"link link1\" data-id=\"it-db-" + id + "\""
                        + s.substring(textpos + 5);
            } else {
                // For a second line "Foo$ab 12", the label is "ab" and the id is "12", giving the
                // data-id "it-ab-12".
                id = qnameFull.substring(dollarPos + 3).trim();
                label = qnameFull.substring(dollarPos + 1, dollarPos + 3).trim();
                int end2 = s.indexOf("<", end + 1);
                // A line starting with "dummy" is removed up to the next tag after its closing
                // tag. Otherwise only the "$" and what follows it are cut, and the closing tag is
                // kept.
                if (qnameFull.startsWith("dummy")) {
                    s = s.substring(0, qnamePos) + s.substring(end2);
                } else {
                    s = s.substring(0, start + dollarPos + 1) + s.substring(end);
                }
                s = s.substring(0, textpos + 5) + " class=\"link link1\" data-id=\"it-" + label + "-" + id + "\""
                        + s.substring(textpos + 5);
            }
        }

        return s;
    }

    /**
     * Rewrites the stereotypes that AbstractDiagram writes as "<<Enum>>" and the like to
     * &laquo;Name&raquo;. Each "." in the patterns matches any character, so the two characters on
     * each side of the name can be whatever the rendering produced.
     */
    private String fixEncoding(final String svg) {
        String s = svg;
        s = s.replaceAll(">..Enum..</text", ">" + LAQUO + "Enum" + RAQUO + "</text");
        s = s.replaceAll(">..Embeddable..</text", ">" + LAQUO + "Embeddable" + RAQUO + "</text");
        s = s.replaceAll(">..MappedSuperclass..</text", ">" + LAQUO + "MappedSuperclass" + RAQUO + "</text");
        s = s.replaceAll(">..Non-JPA..</text", ">" + LAQUO + "Non-JPA" + RAQUO + "</text");

        return s;
    }

}
