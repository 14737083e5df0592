/*
 * Link kinds, each pairing PlantUML line text with the ending text that Arrow.toString places
 * between the line and its "<" or ">" head.
 */
package com.jalvinor.japedo.out.diagrams;

public enum ArrowType {
    INHERITANCE("--", "|"), RELATION("..", ""), COMBINATION("-[dotted]-", "");

    private String lineType;

    private String endType;

    private ArrowType(String line, String end) {
        lineType = line;
        endType = end;
    }

    /**
     * @return the lineType
     */
    public String getLineType() {
        return lineType;
    }

    /**
     * @return the endType
     */
    public String getEndType() {
        return endType;
    }

}
