/*
 * Describes the Java type of an attribute: its declared type, and for maps the key and value types
 * with their ids. Only string fields are written to JSON; the links to the related JPA class and
 * domain class, and the raw type, are kept in memory alone. Fields marked DiffIgnore are not
 * compared by JaVers, so only the declared type, key type and value type count as differences.
 * Copies come from clone.
 */
package com.jalvinor.japedo.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinor.japedo.core.JapedoRuntimeException;
import com.jalvinor.japedo.model.jpa.JpaClass;

import org.javers.core.metamodel.annotation.DiffIgnore;

public class AttributeTypeModel implements Cloneable {

    /**
     * Full declared type, which may include generic arguments; rawType holds the same type with
     * the angle-bracket part removed.
     */
    @JsonProperty("ty")
    private String type;

    /** without '<...>' */
    @DiffIgnore
    @JsonIgnore
    private String rawType;

    /** the JPA class of this relation */
    @DiffIgnore
    @JsonIgnore
    private JpaClass relation;

    /** the domain class of this relation */
    @DiffIgnore
    @JsonIgnore
    private ClassModel domainRelation;

    @DiffIgnore
    @JsonProperty("id")
    private String id;

    /**
     * Map key type and value type, each with its own id field; these are compared by JaVers, while
     * the ids are not.
     */
    @JsonProperty("kty")
    private String mapKeyType;

    @DiffIgnore
    @JsonProperty("kid")
    private String mapKeyId;

    @JsonProperty("vty")
    private String valueType;

    @DiffIgnore
    @JsonProperty("vid")
    private String valueId;

    /**
     * Serialized under "div" and "dik" but excluded from comparison.
     */
    @DiffIgnore
    @JsonProperty("div")
    private String domainOrJpaValue;

    @DiffIgnore
    @JsonProperty("dik")
    private String domainOrJpaKey;

    /**
     * The copy is shallow: relation and domainRelation still point to the same JpaClass and
     * ClassModel objects as the original, so changing those objects through the copy also changes
     * them for the original.
     */
    @Override
    public Object clone() {
        AttributeTypeModel cloned;
        try {
            cloned = (AttributeTypeModel) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new JapedoRuntimeException(e);
        }
        return cloned;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getMapKeyType() {
        return mapKeyType;
    }

    public void setMapKeyType(final String mapKeyType) {
        this.mapKeyType = mapKeyType;
    }

    public String getMapKeyId() {
        return mapKeyId;
    }

    public void setMapKeyId(final String mapKeyId) {
        this.mapKeyId = mapKeyId;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(final String valueType) {
        this.valueType = valueType;
    }

    public String getValueId() {
        return valueId;
    }

    public void setValueId(final String valueId) {
        this.valueId = valueId;
    }

    public String getDomainOrJpaValue() {
        return domainOrJpaValue;
    }

    public void setDomainOrJpaValue(final String domainOrJpa) {
        this.domainOrJpaValue = domainOrJpa;
    }

    /**
     * @return the domainOrJpaKey
     */
    public String getDomainOrJpaKey() {
        return domainOrJpaKey;
    }

    /**
     * @param domainOrJpaKey the domainOrJpaKey to set
     */
    public void setDomainOrJpaKey(final String domainOrJpaKey) {
        this.domainOrJpaKey = domainOrJpaKey;
    }

    /**
     * @return the rawType
     */
    public String getRawType() {
        return rawType;
    }

    /**
     * @param rawType the rawType to set
     */
    public void setRawType(final String rawType) {
        this.rawType = rawType;
    }

    /**
     * Not serialized, so this is null on an instance read back from JSON unless it is set again.
     */
    public JpaClass getRelation() {
        return relation;
    }

    public void setRelation(final JpaClass relation) {
        this.relation = relation;
    }

    public ClassModel getDomainRelation() {
        return domainRelation;
    }

    public void setDomainRelation(final ClassModel domainRelation) {
        this.domainRelation = domainRelation;
    }

}
