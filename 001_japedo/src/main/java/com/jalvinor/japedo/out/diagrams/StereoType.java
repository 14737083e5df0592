/*
 * Maps each stereotype to its PlantUML label padded with spaces; NON yields a single space.
 */
package com.jalvinor.japedo.out.diagrams;

public enum StereoType {
  EMBEDDABLE(" <<Embeddable>> "),

  ENUM(" <<Enum>> "),

  MAPPEDSUPERCLASS(" <<MappedSuperclass>> "),

  NON(" ");
  
  private String label;

  StereoType(String label) {
    this.label = label;
  }
  
  public String getLabel() {
    return label;
  }
}
