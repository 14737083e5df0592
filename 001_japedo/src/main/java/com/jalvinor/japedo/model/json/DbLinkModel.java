package com.jalvinor.japedo.model.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * links of a database column to the attributes of one JPA class
 */
public class DbLinkModel {

    /**
     * "&lt;jpaKey&gt;-&lt;key()&gt;" of the class
     */
    @JsonProperty("id")
    private String id;

    @JsonProperty("li")
    private List<DbLinkingModel> links;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<DbLinkingModel> getLinks() {
        return links;
    }

    public void setLinks(List<DbLinkingModel> links) {
        this.links = links;
    }

}
