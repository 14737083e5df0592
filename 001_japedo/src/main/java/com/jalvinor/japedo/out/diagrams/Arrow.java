/*
 * Models one PlantUML link between two diagram objects and prints it as a line such as "a <|-- b".
 * An arrow's identity is its link type plus the unordered pair of endpoint names, which lets
 * Diagram.addArrow find an earlier link between the same pair and merge the directions. Equality
 * also compares the direction.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.model.jpa.PersistentClass;

import java.util.Objects;

public class Arrow {

    private String top;

    private String bottom;

    private ArrowDir dir;

    private ArrowType type;

    private PersistentClass topObject;

    private PersistentClass bottomObject;

    public Arrow(String top, String bottom, ArrowDir dir, ArrowType type) {
        this.top = top;
        this.bottom = bottom;
        this.dir = dir;
        this.type = type;
    }

    /**
     * Keeps the model objects the endpoint names came from; equals and hashCode ignore them.
     */
    public Arrow(PersistentClass tt, PersistentClass bt, String top, String bottom, ArrowDir dir, ArrowType type) {
        this(top, bottom, dir, type);
        topObject = tt;
        bottomObject = bt;
    }

    /**
     * @return the dir
     */
    public ArrowDir getDir() {
        return dir;
    }

    /**
     * @param dir the dir to set
     */
    public void setDir(ArrowDir dir) {
        this.dir = dir;
    }

    @Override
    public String toString() {
        // The ending sits between the line and the head. With INHERITANCE, UP gives "<|--", DOWN
        // gives "--|>", BI_DIR gives "<|--|>" and NO_DIR gives "--". RELATION and COMBINATION have
        // an empty ending, so UP gives "<.." or "<-[dotted]-".
        String arrow = null;
        switch (dir) {
        case UP:
            arrow = "<" + type.getEndType() + type.getLineType();
            break;
        case DOWN:
            arrow = type.getLineType() + type.getEndType() + ">";
            break;
        case BI_DIR:
            arrow = "<" + type.getEndType() + type.getLineType() + type.getEndType() + ">";
            break;
        default:
            arrow = type.getLineType();
        }

        return top + " " + arrow + " " + bottom + "\n";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Arrow arrow = (Arrow) o;
        return (dir == arrow.dir) && (getId().equals(arrow.getId()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(dir, getId());
    }

    /**
     * @return the type
     */
    public ArrowType getType() {
        return type;
    }

    /**
     * Puts the lexicographically greater endpoint first, so orientation does not matter. For
     * RELATION, top "a" with bottom "b" and top "b" with bottom "a" both give "RELATIONba".
     */
    public String getId() {
        String id = type.name();
        id += (bottom.compareTo(top) > 0) ? bottom + top : top + bottom;
        return id;
    }

    /**
     * @return the top
     */
    public String getTop() {
        return top;
    }

    /**
     * @param top the top to set
     */
    public void setTop(String top) {
        this.top = top;
    }

    /**
     * @return the bottom
     */
    public String getBottom() {
        return bottom;
    }

    /**
     * @param bottom the bottom to set
     */
    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    /**
     * @return the topObject
     */
    public PersistentClass getTopObject() {
        return topObject;
    }

    /**
     * @return the bottomObject
     */
    public PersistentClass getBottomObject() {
        return bottomObject;
    }

}
