package com.jalvinor.japedo.model.json;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * an entry of the search field: a label, the id of the object it leads to and the type letter of
 * that object
 */
public class SearchItem {

    @JsonProperty("la")
    private String label;

    @JsonProperty("id")
    private String id;

    @JsonProperty("ty")
    private String type;

    public SearchItem() {
    }

    public SearchItem(String label, String id, String type) {
        this.label = label;
        this.id = id;
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

}
