package com.jalvinor.japedo.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinor.japedo.core.JapedoRuntimeException;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.jpa.InheritanceType;
import com.jalvinor.japedo.model.jpa.PersistentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.javers.core.metamodel.annotation.DiffIgnore;

/**
 * Model of one Java class. Its identity in diffs is qualifiedName from AbstractModel. Fields
 * without DiffIgnore (hierarchy, discriminator, documentation, attributes) are the ones JaVers
 * compares.
 */
public class ClassModel extends AbstractModel implements Cloneable {

    private static final Logger LOG = Logger.getLogger(ClassModel.class.getName());

    @DiffIgnore
    @JsonIgnore
    private String simpleName;

    @DiffIgnore
    @JsonProperty("hi")
    private List<String> hierarchyList;

    /**
     * Starts as "" rather than null. Not written to JSON, but compared in diffs because it has no
     * DiffIgnore.
     */
    @JsonIgnore
    private String hierarchy = "";

    @DiffIgnore
    @JsonProperty("ty")
    private PersistentType jpaType;

    @DiffIgnore
    @JsonProperty("ky")
    private String key;

    @DiffIgnore
    @JsonProperty("oo")
    private boolean isOrmOverridden = false;

    /**
     * A TreeMap keeps the tables ordered by key, so the JSON output has a stable order.
     */
    @DiffIgnore
    @JsonProperty("ta")
    private Map<String, String> tables = new TreeMap<String, String>();

    @JsonProperty("di")
    private String discriminator;

    /** the documentation key of this class. */
    @DiffIgnore
    @JsonProperty("do")
    private String documentationId;

    /**
     * Not written to JSON, but compared in diffs.
     */
    @JsonIgnore
    private String documentation;

    /** list of identifying id's of all Java classes which own the corresponding element */
    @DiffIgnore
    @JsonProperty("ow")
    private List<String> owners;

    /** id of the top owning class */
    @DiffIgnore
    @JsonProperty("to")
    private String topOwningClassId;

    @DiffIgnore
    @JsonProperty("pu")
    private List<String> persistenceUnitIds;

    /**
     * Compared in diffs. JaVers pairs entries by AttributeModel name, not by list position.
     */
    @JsonProperty("at")
    private List<AttributeModel> attributes;

    /**
     * Written to JSON as "bc" but ignored in diffs.
     */
    @JsonProperty("bc")
    @DiffIgnore
    private String domain;

    /** the id of the parent object of the corresponding element */
    @DiffIgnore
    @JsonIgnore
    private String parent;

    /** the id's of the child objects of the corresponding element */
    @DiffIgnore
    @JsonIgnore
    private Set<String> subclasses;

    @DiffIgnore
    @JsonIgnore
    private InheritanceType inheritanceType;

    /**
     * After the shallow copy, only attributes is deep-copied. hierarchyList, owners,
     * persistenceUnitIds, subclasses and the tables map remain shared with the original.
     */
    @Override
    public Object clone() {
        ClassModel cloned;
        try {
            cloned = (ClassModel) super.clone();

            if (attributes != null) {
                // The new list must be set before the loop. Otherwise the shallow copy still
                // points at the original list, and the cloned attributes would be added to the
                // original.
                cloned.setAttributes(new ArrayList<AttributeModel>());
                attributes.stream().forEach(attribute -> {
                    AttributeModel clAttr = (AttributeModel) attribute.clone();
                    cloned.getAttributes().add(clAttr);
                });
            }
        } catch (CloneNotSupportedException e) {
            LOG.log(LogLevel.ERROR, e.getMessage(), e);
            throw new JapedoRuntimeException(e);
        }

        return cloned;
    }

    /**
     * @return hierarchy value list
     */
    public List<String> getHierarchyList() {
        return hierarchyList;
    }

    /**
     * @param hierarchy the hierarchy to set
     */
    public void setHierarchyList(final List<String> hierarchy) {
        this.hierarchyList = hierarchy;
    }

    /**
     * @see PersistentType
     * @return the type
     */
    public PersistentType getJpaType() {
        return jpaType;
    }

    /**
     * @param type the type to set
     */
    public void setJpaType(final PersistentType type) {
        this.jpaType = type;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(final String key) {
        this.key = key;
    }

    /**
     * @return the isOrmOverridden
     */
    public boolean getIsOrmOverridden() {
        return isOrmOverridden;
    }

    /**
     * @param isOrmOverridden the isOrmOverridden to set
     */
    public void setIsOrmOverridden(final boolean isOrmOverridden) {
        this.isOrmOverridden = isOrmOverridden;
    }

    /**
     * @return the tables
     */
    public Map<String, String> getTables() {
        return tables;
    }

    /**
     * @param tables the tables to set
     */
    public void setTables(final Map<String, String> tables) {
        this.tables = tables;
    }

    /**
     * The discriminator column identifies the entity type stored in a certain table row.
     * 
     * @return the discriminator
     */
    public String getDiscriminator() {
        return discriminator;
    }

    /**
     * @param discriminator the discriminator to set
     */
    public void setDiscriminator(final String discriminator) {
        this.discriminator = discriminator;
    }

    /**
     * @return the documentationId
     */
    public String getDocumentationId() {
        return documentationId;
    }

    /**
     * the documentation key of this class.
     */
    public void setDocumentationId(final String descriptionKey) {
        this.documentationId = descriptionKey;
    }

    /**
     * list of identifying id's of all Java classes which own the corresponding element
     * 
     * @return the owners
     */
    public List<String> getOwners() {
        return owners;
    }

    /**
     * list of identifying id's of all Java classes which own the corresponding element
     * 
     * @param owners the owners to set
     */
    public void setOwners(final List<String> owners) {
        this.owners = owners;
    }

    /**
     * Id of the top owning class
     * 
     * @return the topOwningClassId
     */
    public String getTopOwningClassId() {
        return topOwningClassId;
    }

    /**
     * @param topOwningClassId the topOwningClassId to set
     */
    public void setTopOwningClassId(final String topOwningClassId) {
        this.topOwningClassId = topOwningClassId;
    }

    /**
     * Ids of the PersistenceUnits
     * 
     * @return the persistenceUnitIds
     */
    public List<String> getPersistenceUnitIds() {
        return persistenceUnitIds;
    }

    /**
     * @param persistenceUnitIds the persistenceUnitIds to set
     */
    public void setPersistenceUnitIds(final List<String> persistenceUnitIds) {
        this.persistenceUnitIds = persistenceUnitIds;
    }

    public List<AttributeModel> getAttributes() {
        return attributes;
    }

    public void setAttributes(final List<AttributeModel> attributes) {
        this.attributes = attributes;
    }

    public String getHierarchy() {
        return hierarchy;
    }

    public void setHierarchy(final String hierarchy) {
        this.hierarchy = hierarchy;
    }

    public String getDocumentation() {
        return documentation;
    }

    /**
     * Same rule as for attributes: null is ignored, and the text is trimmed, with blank text
     * stored as null. Example: " Customer " becomes "Customer".
     */
    public void setDocumentation(final String doc) {
        if (doc != null) {
            this.documentation = doc.trim();
            if (this.documentation.length() == 0) {
                this.documentation = null;
            }
        }
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(final String simpleName) {
        this.simpleName = simpleName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(final String dom) {
        this.domain = dom;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(final String parent) {
        this.parent = parent;
    }

    public Set<String> getSubclasses() {
        return subclasses;
    }

    public void setSubclasses(final Set<String> subclasses) {
        this.subclasses = subclasses;
    }

    public InheritanceType getInheritanceType() {
        return inheritanceType;
    }

    public void setInheritanceType(final InheritanceType inheritanceType) {
        this.inheritanceType = inheritanceType;
    }
}
