package com.jalvinor.japedo.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinor.japedo.core.JapedoRuntimeException;
import com.jalvinor.japedo.core.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.javers.core.metamodel.annotation.DiffIgnore;
import org.javers.core.metamodel.annotation.Id;

/**
 * Model of one attribute of a class. JaVers matches attributes by name, so two attributes with
 * equal names are compared as the same element.
 */
public class AttributeModel implements Cloneable {

    private static final Logger LOG = Logger.getLogger(AttributeModel.class.getName());

    @Id
    @JsonProperty("na")
    private String name;

    @DiffIgnore
    @JsonProperty("id")
    private String id;

    /** the id of the owning class */
    @DiffIgnore
    @JsonProperty("od")
    private String owningClassId;

    /** the id of the superclass */
    @DiffIgnore
    @JsonProperty("su")
    private String superclassId;

    /** hierarchy depth */
    @DiffIgnore
    @JsonProperty("de")
    private Integer depth;

    /** use for a CSS class in HTML to mark entities from same class */
    @DiffIgnore
    @JsonProperty("cs")
    private String cssClass;

    /** name of the top embedding class if this attribute belongs to an embedded object */
    @DiffIgnore
    @JsonProperty("em")
    private String topEmbeddingClassName;

    /** type of the attribute */
    @JsonProperty("ty")
    private AttributeTypeModel type;

    /**
     * Null until setColumns is called or getColumns(true) creates the list.
     */
    @DiffIgnore
    @JsonProperty("co")
    private List<JpaColumnModel> columns;

    /**
     * Starts as an empty map, so it is null only after setLinks(null).
     */
    @DiffIgnore
    @JsonProperty("li")
    private Map<String, String> links = new HashMap<String, String>();

    /** properties of the attribute */
    @JsonProperty("pp")
    private AttributePropertyModel properties;

    @DiffIgnore
    @JsonIgnore
    private boolean biDirectional;

    @DiffIgnore
    @JsonProperty("do")
    private String documentationId;

    /**
     * Not written to JSON, but JaVers still compares it because it has no DiffIgnore.
     */
    @JsonIgnore
    private String documentation;

    /**
     * Compared in diffs, so a change in position shows up as a change of the attribute.
     */
    @JsonProperty("or")
    private Integer ordinalNumber;

    /**
     * Object.clone copies shallowly, so type and properties are replaced by their own copies and
     * the clone can change them without touching the original. The columns list and links map are
     * still the same instances in both objects.
     */
    @Override
    public Object clone() {
        AttributeModel cloned;
        try {
            cloned = (AttributeModel) super.clone();
            if (type != null) {
                cloned.setType((AttributeTypeModel) type.clone());
            }
            if (properties != null) {
                cloned.setProperties((AttributePropertyModel) properties.clone());
            }

        } catch (CloneNotSupportedException e) {
            // Cannot occur while this class implements Cloneable. It is rethrown unchecked so
            // callers need no try block.
            LOG.log(LogLevel.ERROR, e.getMessage(), e);
            throw new JapedoRuntimeException(e);
        }

        return cloned;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * the id of the attribute
     * 
     * @return id of attribute
     */
    public String getId() {
        return id;
    }

    /**
     * the id of the attribute
     * 
     * @param id
     */
    public void setId(final String id) {
        this.id = id;
    }

    /**
     * id of the owning class
     * 
     * @return id of owning{@link ClassModel}
     */
    public String getOwningClassId() {
        return owningClassId;
    }

    /**
     * @param owningClassId the owningClassId to set
     */
    public void setOwningClassId(final String owningClassId) {
        this.owningClassId = owningClassId;
    }

    public String getSuperclassId() {
        return superclassId;
    }

    public void setSuperclassId(final String superclassId) {
        this.superclassId = superclassId;
    }

    public Integer getDepth() {
        return depth;
    }

    public void setDepth(final Integer depth) {
        this.depth = depth;
    }

    /**
     * use for a CSS class in HTML to mark entities from same class
     * 
     * @return the cssClass
     */
    public String getCssClass() {
        return cssClass;
    }

    /**
     * use for a CSS class in HTML to mark entities from same class
     * 
     * @param cssClass the cssClass to set
     */
    public void setCssClass(final String cssClass) {
        this.cssClass = cssClass;
    }

    /**
     * the name of the top embedding class in case this model represents an embedded object member.
     * 
     * @return the topEmbeddingClassName
     */
    public String getTopEmbeddingClassName() {
        return topEmbeddingClassName;
    }

    /**
     * the name of the top embedding class in case this model represents an embedded object member.
     *
     * @param topEmbeddingClassName the name of the top embedding class
     */
    public void setTopEmbeddingClassName(final String topEmbeddingClassName) {
        this.topEmbeddingClassName = topEmbeddingClassName;
    }

    public AttributeTypeModel getType() {
        return type;
    }

    public void setType(final AttributeTypeModel type) {
        this.type = type;
    }

    /**
     * Properties of the attribute
     * 
     * @return AttributePropertyModel object
     */
    public AttributePropertyModel getProperties() {
        return properties;
    }

    /**
     * @param properties the properties to set
     */
    public void setProperties(final AttributePropertyModel properties) {
        this.properties = properties;
    }

    /**
     * @return the documentationId
     */
    public String getDocumentationId() {
        return documentationId;
    }

    /**
     * the documentation key of this attribute.
     */
    public void setDocumentationId(final String documentationKey) {
        this.documentationId = documentationKey;
    }

    /**
     * @return the ordinalNumber
     */
    public Integer getOrdinalNumber() {
        return ordinalNumber;
    }

    /**
     * @param ordinalNumber the ordinalNumber to set
     */
    public void setOrdinalNumber(final Integer ordinalNumber) {
        this.ordinalNumber = ordinalNumber;
    }

    public List<JpaColumnModel> getColumns() {
        return columns;
    }

    /**
     * With create true, an empty list is created on first access and kept. With false this behaves
     * like getColumns() and may return null.
     */
    public List<JpaColumnModel> getColumns(final boolean create) {
        if (columns == null && create) {
            columns = new ArrayList<>();
        }
        return columns;
    }

    public void setColumns(final List<JpaColumnModel> columns) {
        this.columns = columns;
    }

    public Map<String, String> getLinks() {
        return links;
    }

    public void setLinks(final Map<String, String> links) {
        this.links = links;
    }

    public String getDocumentation() {
        return documentation;
    }

    /**
     * A null argument leaves the current value unchanged. Other text is trimmed, and blank text
     * becomes null. Example: "  note \n" is stored as "note", and "   " clears the field.
     */
    public void setDocumentation(final String doc) {
        if (doc != null) {
            this.documentation = doc.trim();
            if (this.documentation.length() == 0) {
                this.documentation = null;
            }
        }
    }

}
