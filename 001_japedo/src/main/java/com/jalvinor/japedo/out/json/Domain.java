/*
 * Gathers the business domains and domain objects of a JpaApplication for JSON output. Each domain
 * object becomes an Entity with diagram prefix doo, while domain models are added as they are. The
 * overview SVG is the diagram with id xdo and stays null if there is none.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.json.DomainModel;
import com.jalvinor.japedo.out.diagrams.Diagram;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

@JsonClassDescription(value = "Description of the business domains and business domain objects")
public class Domain {

    public Domain(JpaApplication app) {
        super();
        // Entity defines no equals or hashCode, so every converted domain object stays a separate
        // element of the HashSet. Neither set keeps the order of the source maps.
        app.getDomainObjects().entrySet().stream().forEach(d -> domainObjects.add(new Entity(app, d.getValue(), "doo")));
        app.getDomains().entrySet().stream().forEach(d -> domains.add(d.getValue()));

        Optional<Diagram> opt = app.getDiagrams().parallelStream().filter(d -> "xdo".equals(d.getId())).findFirst();
        if (opt.isPresent()) {
            svg = opt.get().getDiagram();
        }
    }

    @JsonProperty("domainObjects")
    @JsonPropertyDescription(value = "List of business domain objects")
    private Set<Entity> domainObjects = new HashSet<>();

    @JsonProperty("domains")
    @JsonPropertyDescription(value = "List of business domains")
    private Set<DomainModel> domains = new HashSet<>();

    @JsonProperty("diagram")
    @JsonPropertyDescription(value = "An svg overview diagram displaying all business domain objects with their fields and the relations to other domain objects")
    private String svg;

}
