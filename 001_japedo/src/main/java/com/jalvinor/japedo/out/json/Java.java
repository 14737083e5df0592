/*
 * Collects the JPA-relevant Java types of an application into JSON. Raw enum and class models
 * become Entity objects with diagram prefix pjp, and class models are sorted by their JPA type
 * into entities, embeddables, mapped superclasses or enums. Id generators and persistence units
 * get their own wrappers, PersistenceUnit also receiving the application. The overview SVG is the
 * diagram with id xen.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.out.diagrams.Diagram;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

@JsonClassDescription(value = "Description of JPA relevant artifacts in the Java code")
public class Java {

    public Java() {
        super();
    }

    public Java(JpaApplication app) {
        super();
        // Both raw model maps hold a list of models per key, and every element of every list is
        // converted. Several variants under one key therefore each produce their own Entity, with
        // the same id.
        app.getRawEnumClassModels().values().stream().forEach(l -> l.stream().forEach(m -> {
            enums.add(new Entity(app, m, "pjp"));
        }));

        app.getRawClassModels().values().stream().forEach(l -> l.stream().forEach(m -> {
            Entity en = new Entity(app, m, "pjp");
            // getJpaType() must be non-null, as switching on a null enum throws
            // NullPointerException. A class model of type ENUM joins the same enums set as the raw
            // enum models.
            switch (m.getJpaType()) {
                case EMBEDDABLE:
                    embeddables.add(en);
                    break;
                case ENTITY:
                    entities.add(en);
                    break;
                case MAPPEDSUPERCLASS:
                    mappedSuperclasses.add(en);
                    break;
                case ENUM:
                    enums.add(en);
                    break;
                // Any other JPA type is dropped after its Entity has been built, so it appears in
                // no set.
                default:
                    break;
            }
        }));

        app.getIdGenerators().values().stream().forEach(g -> {
            idGenerators.add(new IdGenerator(g));
        });

        app.getPersistenceUnits().values().stream().forEach(p -> {
            persistenceUnits.add(new PersistenceUnit(app, p));
        });

        Optional<Diagram> opt = app.getDiagrams().parallelStream().filter(d -> "xen".equals(d.getId())).findFirst();
        if (opt.isPresent()) {
            svg = opt.get().getDiagram();
        }
    }

    @JsonProperty("enums")
    @JsonPropertyDescription(value = "List of enums that are used by any entities, embeddables or mapped super classes")
    private Set<Entity> enums = new HashSet<>();

    @JsonProperty("entities")
    @JsonPropertyDescription(value = "List of JPA entities")
    private Set<Entity> entities = new HashSet<>();

    @JsonProperty("embeddables")
    @JsonPropertyDescription(value = "List of JPA embeddables")
    private Set<Entity> embeddables = new HashSet<>();

    @JsonProperty("mappedSuperclasses")
    @JsonPropertyDescription(value = "List of JPA mapped super classes")
    private Set<Entity> mappedSuperclasses = new HashSet<>();

    @JsonProperty("idGenerators")
    @JsonPropertyDescription(value = "List of id generators")
    private Set<IdGenerator> idGenerators = new HashSet<>();

    @JsonProperty("persistenceUnits")
    @JsonPropertyDescription(value = "List of defined persistence units")
    private Set<PersistenceUnit> persistenceUnits = new HashSet<>();

    @JsonProperty("diagram")
    @JsonPropertyDescription(value = "An svg overview diagram displaying all entities with their fields and the relations to other entities")
    private String svg;

}
