package com.jalvinor.japedo.model.json;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Pair of a JPA attribute id and its JPA class id, written to JSON under the short keys "ai" and
 * "ci".
 */
public class DbLinkingModel {

    /** ID of JPA attribute */
    @JsonProperty("ai")
    private String attributeId;
    
    /** ID of JPA class */
    @JsonProperty("ci")
    private String classId;
    
    /**
     * @return the attributeId
     */
    public String getAttributeId() {
        return attributeId;
    }
    /**
     * @param attributeId the attributeId to set
     */
    public void setAttributeId(String attributeId) {
        this.attributeId = attributeId;
    }
    /**
     * @return the classId
     */
    public String getClassId() {
        return classId;
    }
    /**
     * @param classId the classId to set
     */
    public void setClassId(String classId) {
        this.classId = classId;
    }
    
    

}
