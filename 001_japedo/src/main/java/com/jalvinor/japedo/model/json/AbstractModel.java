package com.jalvinor.japedo.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.javers.core.metamodel.annotation.DiffIgnore;
import org.javers.core.metamodel.annotation.Id;

/**
 * Base for model elements written to JSON. Only qualifiedName goes into the JSON (as "na") and
 * serves as the JaVers identity. The other fields are skipped by both Jackson and the diff.
 */
public abstract class AbstractModel {

    public AbstractModel() {
        super();
    }

    /**
     * used during data acquisition
     */
    @DiffIgnore
    @JsonIgnore
    private String applicationName;

    /** the id of the element */
    @DiffIgnore
    @JsonIgnore
    private String id;

    /**
     * the qualifying attribute for unique element
     */
    @Id
    @JsonProperty("na")
    private String qualifiedName;

    /**
     * Not written to JSON and ignored in diffs. It stays 0 until setRunid is called.
     */
    @DiffIgnore
    @JsonIgnore
    private int runid;

    /**
     * This string indicates the application which owns the element
     * 
     * @return the applicationName
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * This string indicates the application which owns the element
     * 
     * @param applicationName the name to set
     */
    public void setApplicationName(final String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * The id of the element.
     */
    public String getId() {
        return id;
    }

    /**
     * the id of the element.
     * 
     * @param id the id to set
     */
    public void setId(final String id) {
        this.id = id;
    }

    /**
     * the qualifying attribute for unique element.
     */
    public String getQualifiedName() {
        return qualifiedName;
    }

    /**
     * the qualifying attribute for unique element.
     * 
     * @param name the name to set
     */
    public void setQualifiedName(final String name) {
        this.qualifiedName = name;
    }

    public int getRunid() {
        return runid;
    }

    public void setRunid(final int runid) {
        this.runid = runid;
    }

}
