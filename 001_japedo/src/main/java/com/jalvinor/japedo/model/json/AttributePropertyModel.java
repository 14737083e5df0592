/*
 * Holds the persistence settings of one attribute (id generation, enum and temporal types,
 * relation data, optionality) as a flat bean that Jackson writes with short keys. Fields marked
 * DiffIgnore are left out when JaVers compares two snapshots, so changes to them never show as
 * differences. The bidirectional flag is excluded from both JSON and comparison and lives only in
 * memory. Instances are copied through clone, which gives a fully independent copy because every
 * field is a String or a primitive.
 */
package com.jalvinor.japedo.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinor.japedo.core.JapedoRuntimeException;

import org.javers.core.metamodel.annotation.DiffIgnore;

public class AttributePropertyModel implements Cloneable {

    /**
     * Id generation strategy and generator id; both stay null for attributes without generated
     * values.
     */
    @JsonProperty("ge")
    private String idGenerationType;

    @JsonProperty("gi")
    private String idGeneratorId;

    /**
     * The boolean flags start as false, so a property never set is written as false rather than
     * omitted.
     */
    @JsonProperty("ii")
    private boolean isId = false;

    @JsonProperty("iv")
    private boolean isVersion = false;

    @JsonProperty("et")
    private String enumType;

    @JsonProperty("tt")
    private String temporalType;

    /**
     * the discriminator values of a Java type
     */
    @DiffIgnore
    @JsonProperty("di")
    private String discriminatorValues;

    /**
     * Relation settings are kept as plain strings, so a cascade list is stored as one string and
     * never split here.
     */
    @JsonProperty("rt")
    private String relationType;

    @JsonProperty("ma")
    private String mappedBy;

    @JsonProperty("fe")
    private String fetchType;

    @JsonProperty("ca")
    private String cascadeTypes;

    @JsonProperty("no")
    private boolean isNotOptional = false;

    /**
     * Used only for display, so it is excluded from comparison but still written to JSON under
     * "re".
     */
    @DiffIgnore
    @JsonProperty("re")
    private String relationIconName;

    /**
     * Not serialized, so after a JSON round trip this flag is back to false.
     */
    @DiffIgnore
    @JsonIgnore
    private boolean biDirectional;

    /**
     * Object.clone copies each field; because the fields are immutable Strings or primitives, the
     * copy shares no mutable state with the original.
     */
    @Override
    public Object clone() {
        AttributePropertyModel cloned;
        try {
            cloned = (AttributePropertyModel) super.clone();
        } catch (final CloneNotSupportedException e) {
            // This class implements Cloneable, so the exception is not expected; it is wrapped
            // unchecked so callers need no throws clause.
            throw new JapedoRuntimeException(e);
        }
        return cloned;
    }

    public String getIdGenerationType() {
        return idGenerationType;
    }

    public void setIdGenerationType(final String idGenerationType) {
        this.idGenerationType = idGenerationType;
    }

    public boolean getIsId() {
        return isId;
    }

    public void setIsId(final boolean isId) {
        this.isId = isId;
    }

    public boolean getIsVersion() {
        return isVersion;
    }

    public void setIsVersion(final boolean isVersion) {
        this.isVersion = isVersion;
    }

    public String getEnumType() {
        return enumType;
    }

    public void setEnumType(final String enumType) {
        this.enumType = enumType;
    }

    public String getTemporalType() {
        return temporalType;
    }

    public void setTemporalType(final String temporalType) {
        this.temporalType = temporalType;
    }

    public String getDiscriminatorValues() {
        return discriminatorValues;
    }

    public void setDiscriminatorValues(final String discriminatorValues) {
        this.discriminatorValues = discriminatorValues;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(final String relationType) {
        this.relationType = relationType;
    }

    public String getMappedBy() {
        return mappedBy;
    }

    public void setMappedBy(final String mappedBy) {
        this.mappedBy = mappedBy;
    }

    public String getFetchType() {
        return fetchType;
    }

    public void setFetchType(final String fetchType) {
        this.fetchType = fetchType;
    }

    /**
     * @return the cascadeTypes
     */
    public String getCascadeTypes() {
        return cascadeTypes;
    }

    /**
     * @param cascadeTypes the cascadeTypes to set
     */
    public void setCascadeTypes(final String cascadeTypes) {
        this.cascadeTypes = cascadeTypes;
    }

    /**
     * @return the isNotOptional
     */
    public boolean getIsNotOptional() {
        return isNotOptional;
    }

    /**
     * @param isNotOptional the isNotOptional to set
     */
    public void setIsNotOptional(final boolean isNotOptional) {
        this.isNotOptional = isNotOptional;
    }

    public String getRelationIconName() {
        return relationIconName;
    }

    public void setRelationIconName(final String relationIconName) {
        this.relationIconName = relationIconName;
    }

    public String getIdGeneratorId() {
        return idGeneratorId;
    }

    public void setIdGeneratorId(final String idGeneratorId) {
        this.idGeneratorId = idGeneratorId;
    }

    /**
     * Returns only what was set on this instance; a deserialized object always reports false.
     */
    public boolean isBiDirectional() {
        return biDirectional;
    }

    public void setBiDirectional(final boolean biDirectional) {
        this.biDirectional = biDirectional;
    }
}
