/*
 * Direction of an arrow's heads, read by Arrow.toString and merged by Diagram.addArrow.
 */
package com.jalvinor.japedo.out.diagrams;

public enum ArrowDir {
    UP, DOWN, NO_DIR, BI_DIR
}
