package com.jalvinor.japedo.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;
import java.util.TreeSet;

/**
 * a business domain: its packages and the domain objects in it
 */
public class DomainModel {

    /**
     * written as the key of the data line, not in the JSON
     */
    @JsonIgnore
    private String id;

    @JsonProperty("na")
    private String name;

    @JsonProperty("pk")
    private Set<String> packages = new TreeSet<>();

    /**
     * entries "UPPERNAME|jpaKey"
     */
    @JsonProperty("oi")
    private Set<String> domainObjectIds = new TreeSet<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getPackages() {
        return packages;
    }

    public Set<String> getDomainObjectIds() {
        return domainObjectIds;
    }

}
