/*
 * Turns a ClassModel into the JSON description of a persistent type. Java uses it for entities,
 * embeddables, mapped superclasses and enums, and Domain uses it for business domain objects. The
 * constructor copies identity, hierarchy, inheritance and documentation data, and converts each
 * attribute through Attribute. Of the model's table map it keeps only the keys. It then picks the
 * SVG whose id is the caller's prefix joined to the model id, where Java passes pjp and Domain
 * passes doo.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.model.jpa.InheritanceType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.PersistentType;
import com.jalvinor.japedo.model.json.ClassModel;
import com.jalvinor.japedo.out.diagrams.Diagram;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

@JsonClassDescription(value = "Description of a JPA entity, embeddable or mapped super class")
public class Entity {

    /**
     * There is no no-argument constructor. m.getAttributes() and m.getTables() must not return
     * null, because isEmpty is called on both.
     */
    public Entity(JpaApplication app, ClassModel m, String diagramPrefix) {
        super();
        this.id = m.getId();
        this.name = m.getQualifiedName();
        // The name from @Entity, else the unqualified class name.
        if (m.getJpaType() == PersistentType.ENTITY) {
            // jpaName is set only for ENTITY types, and all others keep it null. For example,
            // shop.Order with no JPA name in its JpaClass gives lastIndexOf('.') = 4, and the
            // substring from 5 yields Order. A name without a dot gives -1 + 1 = 0, so the whole
            // name is used. The same fallback applies when no JpaClass is registered under the
            // qualified name.
            JpaClass jc = app.getAllJpaClasses().get(m.getQualifiedName());
            this.jpaName = jc != null && jc.getJpaName() != null ? jc.getJpaName()
                    : m.getQualifiedName().substring(m.getQualifiedName().lastIndexOf('.') + 1);
        }
        this.parent = m.getParent();
        this.subEntities = m.getSubclasses();
        this.persistenceUnitIds = m.getPersistenceUnitIds();
        // An empty attribute list leaves attributes null instead of an empty set, and the HashSet
        // does not keep the model's attribute order.
        if (!m.getAttributes().isEmpty()) {
            attributes = new HashSet<>();
            m.getAttributes().stream().forEach(a -> attributes.add(new Attribute(app, a)));
        }
        this.inheritanceType = m.getInheritanceType();
        this.discriminator = m.getDiscriminator();
        // Only the map's keys are kept, and an empty map leaves tables null.
        if (!m.getTables().isEmpty()) {
            tables = m.getTables().keySet();
        }
        this.domain = m.getDomain();
        this.description = m.getDocumentation();
        // diagram ids are the model id prefixed with the diagram kind
        String id = diagramPrefix + m.getId();
        // For example, prefix pjp with model id abc looks for the diagram id pjpabc; when nothing
        // matches, svg stays null.
        Optional<Diagram> opt = app.getDiagrams().parallelStream().filter(d -> id.equals(d.getId())).findFirst();
        if (opt.isPresent()) {
            svg = opt.get().getDiagram();
        }
    }

    @JsonProperty("id")
    @JsonPropertyDescription(value = "Id of this persistent type. Variants of the same persistent type have the same id")
    private String id;

    @JsonProperty("name")
    @JsonPropertyDescription(value = "Entity name")
    private String name;

    @JsonProperty("jpaName")
    @JsonPropertyDescription(value = "Name from the @Entity annotation. This name is used to refer to the entity in queries. Defaults to the unqualified name of the entity class")
    private String jpaName;

    @JsonProperty("parent")
    @JsonPropertyDescription(value = "Entity which this entity extends")
    private String parent;

    @JsonProperty("subEntities")
    @JsonPropertyDescription(value = "List of direct child entities that inherit from this entity")
    private Set<String> subEntities;

    @JsonProperty("persistenceUnitIds")
    @JsonPropertyDescription(value = "List of persistence units ids that manage this entity")
    private List<String> persistenceUnitIds;

    @JsonProperty("attributes")
    @JsonPropertyDescription(value = "List of persistent attributes. Transient attributes are ignored")
    private Set<Attribute> attributes;

    @JsonProperty("inheritance")
    @JsonPropertyDescription(value = "If this entity is defines a hierarchy the type of inheritance as one of [JOINED, SINGLE_TABLE, TABLE_PER_CLASS]")
    private InheritanceType inheritanceType;

    @JsonProperty("discriminator")
    @JsonPropertyDescription(value = "discriminator value in a class hierarchy")
    private String discriminator;

    @JsonProperty("tables")
    @JsonPropertyDescription(value = "List that contains the name of the table on which this entity is mapped. If secondary tables exist the list contains also their names")
    private Set<String> tables;

    @JsonProperty("domain")
    @JsonPropertyDescription(value = "Domain is per default the package name if not defined otherwise in a comment of package-info.java")
    private String domain;

    @JsonProperty("description")
    @JsonPropertyDescription(value = "Javadoc description")
    private String description;

    @JsonProperty("diagram")
    @JsonPropertyDescription(value = "An svg diagram displaying the entity with its fields and the relations to other entities")
    private String svg;

}
